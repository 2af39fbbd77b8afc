package jp.co.lorrinia.michi_radi.util;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

import jp.co.lorrinia.michi_radi.MainApplication;

/**
 * 音声の順次再生。数字のみの項目はrawリソースID、それ以外は音声ファイルのURL
 */
public class SoundControl {
    private static final String TAG = "SoundControl";
    private static SoundControl instance;
    private final Context context;
    private final List<String> queue = new ArrayList<>();

    public SoundControl(Context context) {
        this.context = context.getApplicationContext();
        instance = this;
    }

    public static SoundControl getInstance() {
        return instance;
    }

    /**
     * 再生中の音声を止めて、リストを先頭から順に再生する
     */
    public void start(List<String> sounds) {
        queue.clear();
        queue.addAll(sounds);
        playNext();
    }

    /**
     * 再生中の音声を止めて終了音を鳴らし、鳴り終わったらプレーヤーを解放する
     */
    public void closeSound(int rawId) {
        List<String> sounds = new ArrayList<>();
        sounds.add(String.valueOf(rawId));
        start(sounds);
    }

    /**
     * 音を鳴らさずに停止・解放する
     */
    public void close() {
        queue.clear();
        release();
    }

    private void playNext() {
        release();
        if (queue.isEmpty()) {
            return;
        }
        String sound = queue.remove(0);
        Uri uri = sound.matches("\\d+")
                ? Uri.parse("android.resource://" + context.getPackageName() + "/" + sound)
                : Uri.parse(sound);
        MediaPlayer player = new MediaPlayer();
        MainApplication.mediaPlayer = player;
        player.setOnPreparedListener(MediaPlayer::start);
        player.setOnCompletionListener(mp -> playNext());
        player.setOnErrorListener((mp, what, extra) -> {
            playNext();
            return true;
        });
        try {
            player.setDataSource(context, uri);
            player.prepareAsync();
        } catch (Exception e) {
            Log.w(TAG, "cannot play " + sound, e);
            playNext();
        }
    }

    private void release() {
        if (MainApplication.mediaPlayer != null) {
            MainApplication.mediaPlayer.release();
            MainApplication.mediaPlayer = null;
        }
    }
}
