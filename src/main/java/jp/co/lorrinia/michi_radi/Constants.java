package jp.co.lorrinia.michi_radi;

/**
 * 判定サーバーの接続先（このマシンで動く判定サーバーの代替、stubs/judge-server）
 */
public final class Constants {
    // 音声ファイル名を付けて再生するベースURL
    public static final String SERVER_HOSTNAME = "http://localhost:8765/";
    // 判定API
    public static final String JUDGE_URL = SERVER_HOSTNAME + "judge";
    // Webviewダイアログ内で表示するホスト
    public static final String[] BROWSER_URLS = {"localhost"};

    private Constants() {
    }
}
