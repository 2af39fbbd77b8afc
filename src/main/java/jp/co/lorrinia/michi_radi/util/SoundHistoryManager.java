package jp.co.lorrinia.michi_radi.util;

import java.util.HashSet;
import java.util.Set;

/**
 * 再生履歴の管理。uniqueの指定された音声は履歴を消すまで一度だけ再生する
 */
public class SoundHistoryManager {
    private final Set<String> playedUniques = new HashSet<>();

    public void clear() {
        playedUniques.clear();
    }

    /**
     * 再生可否を判定し、再生するものは履歴に記録する
     */
    public boolean isPlayable(String file, int interrupt, String unique, boolean isPlaying) {
        boolean isUnique = unique != null && !unique.isEmpty();
        String key = unique + "\t" + file;
        if (isUnique && playedUniques.contains(key)) {
            return false;
        }
        // 再生中は割り込み指定（1）のみ再生する
        if (isPlaying && interrupt != 1) {
            return false;
        }
        if (isUnique) {
            playedUniques.add(key);
        }
        return true;
    }
}
