package jp.co.lorrinia.michi_radi.util;

/**
 * バージョン名（例 1.10.2）の比較。数値部分を左から比べ、無い部分は0とする
 */
public class Version implements Comparable<Version> {
    private final int[] parts;

    public Version(String versionName) {
        String[] names = (versionName == null ? "" : versionName).split("\\.");
        parts = new int[names.length];
        for (int i = 0; i < names.length; i++) {
            String digits = names[i].replaceAll("\\D", "");
            parts[i] = digits.isEmpty() ? 0 : Integer.parseInt(digits);
        }
    }

    @Override
    public int compareTo(Version other) {
        for (int i = 0; i < Math.max(parts.length, other.parts.length); i++) {
            int compared = Integer.compare(part(i), other.part(i));
            if (compared != 0) {
                return compared;
            }
        }
        return 0;
    }

    private int part(int index) {
        return index < parts.length ? parts[index] : 0;
    }
}
