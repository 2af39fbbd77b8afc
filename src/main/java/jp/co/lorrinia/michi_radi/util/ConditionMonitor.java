/*
 * Tracks whether the vehicle is driving or stopped in traffic, starting in the driving state. It
 * leaves driving after several slow location fixes in a row, or when a timer runs out with no
 * fixes at all; either way only while online. While stopped, a repeating timer sends the current
 * location to the server. It returns to driving after enough fast fixes in a row, or after enough
 * offline reports in a row. Both timers post to the main looper, and each handler field is
 * non-null only while its runnable is pending.
 */
package jp.co.lorrinia.michi_radi.util;

import android.location.Location;
import android.os.Handler;
import android.os.Looper;

import jp.co.lorrinia.michi_radi.MainApplication;
import jp.co.lorrinia.michi_radi.ui.MainActivity;

/**
 * コンディションモニタリング
 * 　停滞判定
 * 　再走行判定
 * 　停滞中のロケーション情報通知
 * 　などの状態を監視する
 */
public class ConditionMonitor {
	private static final String TAG = "ConditionMonitor";

	/**
	 * Only two states exist; the counters below are meaningful only for the state noted beside
	 * each one.
	 */
	private enum Condition {
		DRIVING,	// 走行中
		STAGNATION,	// 停滞中
	}

	private Condition condition = Condition.DRIVING;// 現在の状態
	private int stagCount = 0;		// 停滞判定スピードチェック回数（走行中のみ参照）
	private int reDriveCount = 0;		// 再走行判定回数（停滞中のみ参照）
	private int offLineCount = 0;		// オフライン判定回数（停滞中のみ参照）
	/**
	 * The start methods treat null as "no timer pending", so every path that ends a timer must
	 * null this field, or the timer can never be started again.
	 */
	private Handler locationNotifyHandler = null;	// ロケーション情報通知タイマーハンドラ
	private Handler stagnationJudgeHandler = null;	// 停滞判定タイマーハンドラ
	private boolean isOnline = true;				// オンライン状態

	// 現在の状態（停滞中:2 走行中:1）
	public int getCondition() {
		// Numeric code for callers: 2 while stopped in traffic, 1 for every other case.
		return (condition == Condition.STAGNATION) ? 2 : 1;
	}

	/**
	 * コンディションモニタリング開始
	 */
	public void startMonitoring() {
		Log.d(TAG, "startMonitoring");

		this.condition = Condition.DRIVING;
		this.stagCount = 0;
		this.reDriveCount = 0;
		this.offLineCount = 0;
		this.isOnline = true;

		// Cancel first because start does nothing while a post is pending; this guarantees a fresh
		// full interval.
		cancelStagnationJudgeTimer();
		startStagnationJudgeTimer();
	}

	/**
	 * コンディションモニタリング停止
	 */
	public void stopMonitoring() {
		Log.d(TAG, "stopMonitoring");

		cancelLocationNotifyTimer();
		cancelStagnationJudgeTimer();
	}

	/**
	 * ロケーション通知
	 * @param location ロケーション情報
	 */
	public void notifyLocation(Location location) {
		Log.d(TAG, "notifyLocation");

		// スピードで判定
		judgeBySpeed(location);
		// 停滞判定処理リセット
		if(condition == Condition.DRIVING) {	// 走行中の場合だけ
			// Each fix while driving pushes the time-based stagnation check back a full interval,
			// so that check fires only after a gap with no fixes.
			cancelStagnationJudgeTimer();
			startStagnationJudgeTimer();
		}
	}

	/**
	 * オンライン状態更新
	 * @param isOnline オンライン状態
	 */
	public void updateOnline(boolean isOnline) {
		Log.d(TAG, "updateOnline");

		this.isOnline = isOnline;

		// オフライン状態による再走行判定
		reDriveJudgeByOffline();
	}

	/**
	 * スピード判定
	 * @param location ロケーション情報
	 */
	private void judgeBySpeed(Location location) {
		// スピード情報
		if(!location.hasSpeed()) {
			// A fix without speed leaves every counter untouched, but notifyLocation still
			// restarts the stagnation timer.
			return;
		}

		// スピード取得してkm/hに変換
		float speedKmh = (float)(location.getSpeed() * 3.6);

		// Location.getSpeed is in metres per second, so multiplying by 3.6 gives km/h; for example
		// 5 m/s becomes 18 km/h.
		Log.d(TAG, "judgeBySpeed  Condition : " + condition + "  Online : " + isOnline + "  speed : " + speedKmh + " km/h");
		// 判定
		if(condition == Condition.DRIVING) {
			reDriveCount = 0;

			// Slow fixes count only while online; an offline fix, like a fast one, resets the run
			// of slow fixes to zero.
			if(isOnline) {
				if(speedKmh < MainApplication.appSettings.getStagnationJudgeSpeed()) {

					stagCount++;

					// The slow fixes must be consecutive; with a judge count of 3, the third slow
					// fix in a row switches the state to stagnation.
					if(stagCount >= MainApplication.appSettings.getStagnationJudgeCount()) {
						condition = Condition.STAGNATION;

						// The stagnation timer is stopped before location sending starts, so the
						// two timers never run together.
						cancelStagnationJudgeTimer();		// 停滞判定処理停止
						startLocationNotifyTimer();		// ロケーション情報送信開始

						stagCount = 0;
					}
				} else {
					stagCount = 0;
				}
			} else {
				stagCount = 0;
			}

		} else if(condition == Condition.STAGNATION) {
			stagCount = 0;

			// Fast fixes must also be consecutive, because any slower fix resets reDriveCount to
			// zero.
			if(speedKmh >= MainApplication.appSettings.getDrivingJudgeSpeed()) {
				reDriveCount++;

				if(reDriveCount >= MainApplication.appSettings.getDrivingJudgeCount()) {
					condition = Condition.DRIVING;

					cancelLocationNotifyTimer();		// ロケーション情報通知停止
					cancelStagnationJudgeTimer();	// 停滞判定処理停止
					startStagnationJudgeTimer();	// 停滞判定処理開始

					// Both re-drive counters are cleared here so that a later stagnation starts
					// counting from zero.
					reDriveCount = 0;
					offLineCount = 0;
				}
			} else {
				reDriveCount = 0;
			}
		}
	}

	/**
	 * 停滞判定（時間）
	 */
	private void stagnationJudgeByTime() {

		Log.d(TAG, "stagnationJudgeByTime  Condition : " + condition + "  Online : " + isOnline);
		// 判定
		if(condition == Condition.DRIVING) {
			// 初期化
			stagCount = 0;
			// When offline, the state stays driving; the timer runnable then reposts itself and
			// checks again one interval later.
			if(isOnline) {
				condition = Condition.STAGNATION;

				cancelStagnationJudgeTimer();		// 停滞判定処理停止
				startLocationNotifyTimer();		// ロケーション情報送信開始
			}
		}
	}

	/**
	 * 再走行判定（オフライン状態）
	 */
	public void reDriveJudgeByOffline() {
		Log.d(TAG, "reDriveJudgeByOffline  Condition : " + condition + "  Online : " + isOnline);
		// 判定
		if(condition == Condition.STAGNATION) {
			// オフラインカウントを調べる
			if(!isOnline) {
				offLineCount++;
				// Each updateOnline(false) call made while stopped adds one; with an offline count
				// of 3, three offline reports in a row return the state to driving, and any online
				// report resets the count.
				if(offLineCount >= MainApplication.appSettings.getDrivingOfflineCount()) {
					condition = Condition.DRIVING;

					cancelLocationNotifyTimer();		// ロケーション情報通知停止
					cancelStagnationJudgeTimer();	// 停滞判定処理停止
					startStagnationJudgeTimer();	// 停滞判定処理開始

					offLineCount = 0;
				}
			} else {
				offLineCount = 0;
			}
		}
	}

	/**
	 * ロケーション情報通知タイマー通知
	 */
	private final Runnable locationNotifyTimer = () -> {
		Log.d(TAG, "locationNotifyTimer");
		// Cleared before anything else because this post has already fired; otherwise the
		// startLocationNotifyTimer guard below would see a pending timer and skip the repost.
		locationNotifyHandler = null;
		// 現在のロケーション情報をサーバに送る
		MainActivity.instance.sendLocationToServer(null);

		// The repost happens only while still stopped, which makes this a repeating timer that
		// ends by itself once the state returns to driving.
		if(condition == Condition.STAGNATION) {
			cancelLocationNotifyTimer();
			startLocationNotifyTimer();
		}

	};

	/**
	 * 停滞判定タイマー通知
	 */
	private final Runnable stagnationJudgeTimer = () -> {
		Log.d(TAG, "stagnationJudgeTimer");
		// Cleared first for the same reason as in locationNotifyTimer, so that
		// startStagnationJudgeTimer can post again.
		stagnationJudgeHandler = null;

		// 時間判定
		stagnationJudgeByTime();

		// If stagnationJudgeByTime has just switched to stagnation, no repost happens and location
		// sending takes over.
		if(condition == Condition.DRIVING) {
			cancelStagnationJudgeTimer();
			startStagnationJudgeTimer();
		}

	};

	/**
	 * ロケーション情報通知タイマー開始
	 */
	private void startLocationNotifyTimer() {
		Log.d(TAG, "startLocationNotifyTimer");

		// タイマーが開始していなければ開始する
		if(locationNotifyHandler == null) {
			// ロケーション情報通知タイマー開始
			locationNotifyHandler = new Handler(Looper.getMainLooper());
			// The setting is in seconds; multiplying by 1000L turns it into milliseconds using
			// long arithmetic.
			locationNotifyHandler.postDelayed(locationNotifyTimer, MainApplication.appSettings.getStagnationNotifySecond() * 1000L);
		}
	}

	/**
	 * 停滞判定タイマー開始
	 */
	private void startStagnationJudgeTimer() {
		Log.d(TAG, "startStagnationJudgeTimer");
		// タイマーが開始していなければ開始する
		if(stagnationJudgeHandler == null) {
			// 停滞判定タイマー開始
			stagnationJudgeHandler = new Handler(Looper.getMainLooper());
			stagnationJudgeHandler.postDelayed(stagnationJudgeTimer, MainApplication.appSettings.getStagnationJudgeSecond() * 1000L);
		}
	}

	/**
	 * ロケーション情報通知タイマー停止
	 */
	private void cancelLocationNotifyTimer() {
		Log.d(TAG, "cancelLocationNotifyTimer");
		// removeCallbacks removes only this runnable, and the handler is then released so the next
		// start creates a fresh one.
		if(locationNotifyHandler != null) {
			// ロケーション情報通知タイマー解除
			locationNotifyHandler.removeCallbacks(locationNotifyTimer);
			locationNotifyHandler = null;
		}
	}

	/**
	 * 停滞判定タイマー停止
	 */
	private void cancelStagnationJudgeTimer() {
		Log.d(TAG, "cancelStagnationJudgeTimer");
		if(stagnationJudgeHandler != null) {
			// 停滞判定タイマー解除
			stagnationJudgeHandler.removeCallbacks(stagnationJudgeTimer);
			stagnationJudgeHandler = null;
		}

	}


}
