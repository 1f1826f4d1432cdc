/*
 * Runs the game as a full-screen, title-less activity whose whole content is one GameView.
 * onCreate loads the image library before it builds that view and stores the activity in a static
 * field. Each resume or restart registers the view for sensor updates and resumes it. Pause and
 * stop pause the view and remove it as a sensor listener.
 */
package com.evsatix.bboom;

import android.app.Activity;
import android.content.res.Configuration;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

import com.evsatix.bboom.model.ImageLibrary;

public class BubbleBoom extends Activity {

	/**
	 * Set in onCreate, so it always holds the most recently created activity.
	 */
	protected static BubbleBoom instance;
	private GameView mGameView;
	public static boolean enableSound;
	private SensorManager mSensorManager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		// Images are loaded before the GameView is constructed.
		ImageLibrary.initializeLibrary(this);
		instance = this;
		mGameView=new GameView(this);
        setContentView(mGameView);
        mSensorManager = (SensorManager)getSystemService(SENSOR_SERVICE);
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	protected void onResume() {
		super.onResume();
		mSensorManager = (SensorManager)getSystemService(SENSOR_SERVICE);
		// Uses the legacy bitmask form of registerListener, so GameView must implement the old
		// SensorListener interface. The mask combines orientation, accelerometer and magnetic
		// field, delivered at the fastest rate.
		mSensorManager.registerListener(mGameView, SensorManager.SENSOR_ORIENTATION | SensorManager.SENSOR_ACCELEROMETER
				| SensorManager.SENSOR_MAGNETIC_FIELD, SensorManager.SENSOR_DELAY_FASTEST);
		mGameView.onResume();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		mSensorManager = (SensorManager)getSystemService(SENSOR_SERVICE);
		mSensorManager.registerListener(mGameView, SensorManager.SENSOR_ORIENTATION | SensorManager.SENSOR_ACCELEROMETER
				| SensorManager.SENSOR_MAGNETIC_FIELD, SensorManager.SENSOR_DELAY_FASTEST);
		mGameView.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Pauses the view first, then stops sensor callbacks while the activity is not in the
		// foreground.
		mGameView.onPause();
		mSensorManager.unregisterListener(mGameView);
	}

	@Override
	protected void onStop() {
		super.onStop();
		mGameView.onPause();
		mSensorManager.unregisterListener(mGameView);

	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

}
