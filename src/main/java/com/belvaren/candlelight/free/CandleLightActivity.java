package com.belvaren.candlelight.free;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.startapp.android.publish.adsCommon.StartAppAd;
import com.startapp.android.publish.adsCommon.StartAppSDK;
import com.belvaren.candlelight.free.preference.Music;
import com.belvaren.candlelight.free.preference.PreferenceMainScreen;
import com.belvaren.candlelight.free.preference.SoundMeter;

import java.io.IOException;
import java.io.InputStream;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Main screen: a candle whose flame frames advance from a Timer and lean with the accelerometer.
 * It goes out by tap or, when enabled, when the sound meter reads loud enough. Colours are read
 * from SharedPreferences as ints and flags as the strings "true" or "false".
 */
public class CandleLightActivity extends Activity implements SensorEventListener{

	int color;
	ImageView settings;
	ImageView promo;
	private static String TAG = "TimerTaskExample";
	private static final int UPDATE_FLAME = 0;
	private static final int POLL_INTERVAL = 300;

	private Timer mTimer = null;
	private TimerTask mTimerTask = null;
	private Handler mHandler = null;
	private boolean isPause = false;
	private boolean isStop = true;	

	private static int count = 0;
	private static int delay = 100;	
	private static int period = 100;
	private SensorManager mSensorManager;	
	private RelativeLayout mainLayout;
	ImageView flamImageView;
	private Bitmap transparentBitmap;	
	ImageView candleImageView;
	private Bitmap flamBitmap;
	private Sensor mAccelerometer;
	private AnimationDrawable animation;
	ImageView smokemageView;
	private SoundMeter mSensor;
	private int tiltedFrame;
	private int xOrientation;
	private int yOrientation;
	private SharedPreferences preference;
	private StartAppAd startAppAd;	
	private int mThreshold = 12;
	private int mPollDelay;
	private Runnable mSleepTask = new Runnable() {
		public void run() {
			start();
		}
	};

	private boolean mTestMode = true;
	private int mTickCount = 0;
	/**
	 * Polls the sound meter every POLL_INTERVAL (300 ms). An amplitude above mThreshold (12) puts
	 * the flame out, but only while the "blow_detection" preference is the string "true".
	 */
	private Runnable mPollTask = new Runnable() {
		public void run() {
			double amp = mSensor.getAmplitude();
			if (amp > mThreshold) {
				if(preference.getString("blow_detection", "false").equals(
						"true")) {
					stopTimer();
					isStop = true;
				}
			}
			mTickCount++;
			// In test mode polling runs for 10,000 ticks, about 10,000 × 300 ms = 50 minutes, and
			// then stop() ends it and clears test mode. Outside test mode it polls without end
			// when mPollDelay is 0 or less, and otherwise sleeps after the same 10,000 ticks.
			if ((!mTestMode && mPollDelay <= 0) || mTickCount <= 10000)
				mHandler.postDelayed(mPollTask, POLL_INTERVAL);
			else
				if(mTestMode) {
						stop();						
				}
				else
					sleep();

		}
	};


	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);		

		/** Get preference object for shared preferences */
		preference = getSharedPreferences("SharePreference", Context.MODE_PRIVATE);		

		/** Default candle image */
		try {
			decodeAsset("skin1_candle.png");
		} catch (IOException e) {
			e.printStackTrace();
		}

		/** Get transparent smoke bitmap */
		transparentBitmap = BitmapFactory.decodeResource(getResources(),
				R.drawable.smoke_22);

		/** Added default candle image */
		flamBitmap = BitmapFactory.decodeResource(getResources(),
				R.drawable.candle_1);

		/** Screen widget detection */
		setupWidget();

		mSensor = new SoundMeter();
		PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
		pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "Blow Bubbles");
		mTestMode = true;
		// start() posts to mHandler, so it has to follow setupWidget(), which creates the handler.
		start();
		mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
		mAccelerometer = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		mSensorManager.registerListener(this, mAccelerometer, SensorManager.SENSOR_DELAY_FASTEST);    


		settings = findViewById(R.id.settings);
		settings.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getApplicationContext(),
						PreferenceMainScreen.class);
				startActivity(intent);
				
			}
		});

		promo = findViewById(R.id.promo);
		promo.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
			
				showStartAppInterstitials();
			}
		});		
		
		StartAppSDK.init(this, "YOUR_STARTAPP_APP_ID", true);
	}

	/**
	 * Widget setup to layout
	 */
	private void setupWidget() {

		/** Find widget by id */
		mainLayout = findViewById(R.id.mainLayout);
		flamImageView = findViewById(R.id.flamImageView);
		candleImageView = findViewById(R.id.candleImageView);

		/** Added animation image */
		smokemageView = findViewById(R.id.smokemageView);

		/**
		 * The background colors of the layout, area can be used to separate
		 */
		smokemageView.setBackgroundResource(R.drawable.animation);
		/**
		 * Note: You need to use the AnimationDrawable object, and not the
		 * background of that view.!
		 */
		animation = (AnimationDrawable) smokemageView.getBackground();

		/**
		 * Check the boolean value of the music to play
		 */
		if(preference.getString("play_music","false").equals("true")) {
			Music.play(getBaseContext(), R.raw.tune);
		}

		/**
		 * Reset background color by user
		 */
		color = preference.getInt("background", Color.TRANSPARENT);

		// A stored 0 (Color.TRANSPARENT, also the default when unset) means no colour was chosen,
		// so black is used.
		if (color == Color.TRANSPARENT) {
			/** Default black background */
			mainLayout.setBackgroundColor(Color.BLACK);
		} else {
			/** Background color chosen by user */
			mainLayout.setBackgroundColor(color);
		}

		/**
		 * Reset candle image color by user
		 */
		color = preference.getInt("candle", Color.TRANSPARENT);

		if (color == Color.TRANSPARENT) {
			/** Reset default candle image */
			String DRAWABLE_NAME = "skin1_candle";
			
			int imageResource = getResources().getIdentifier(DRAWABLE_NAME,
					"drawable", getPackageName());
			BitmapDrawable candleDrawable = (BitmapDrawable) getResources()
					.getDrawable(imageResource);

			candleImageView.setImageBitmap(candleDrawable.getBitmap());

		} else {
			String DRAWABLE_NAME = "skin1_candle";
			int imageResource = getResources().getIdentifier(DRAWABLE_NAME,
					"drawable", getPackageName());
			BitmapDrawable candleDrawable = (BitmapDrawable) getResources()
					.getDrawable(imageResource);
			// The tinted candle is set as the background under a transparent image, so the tint
			// shows through.
			candleImageView.setImageBitmap(transparentBitmap);
			candleImageView.setBackgroundColor(Color.TRANSPARENT);

			candleImageView.setBackgroundDrawable(adjustColor(
					candleDrawable.getBitmap(), color));
		}

		candleImageView.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				if (isStop)
					Log.i(TAG, "Start");
				else
					Log.i(TAG, "Stop");

				if (isStop) {
					/**
					 * Start the timer
					 */
					startTimer();
					isStop = false;
				} else {
					/**
					 * Stop the timer, we can satrt again by clickng on the candle
					 */
					if(preference.getString("blow_detection","false").equals("false")) {
						stopTimer();
						isStop = true;
					}
					
				}
			}
		});

		// Create Handler to call View updates on the main UI thread. It is made once, so the poll
		// and sleep tasks posted to it can still be removed after a later start.
		if (mHandler == null) {
			mHandler = new Handler() {
				public void handleMessage(Message msg) {
					switch (msg.what) {
					case UPDATE_FLAME:
						try {
							updateFlame();
						} catch (IOException e) {
							e.printStackTrace();
						}
						break;
					default:
						break;
					}
				}
			};
		}
	}

	/**
	 * The colour rows of this matrix ignore the input and only add constant offsets, while the
	 * alpha row copies source alpha. Every visible pixel becomes one solid colour and the image
	 * keeps its shape.
	 */
	private Drawable adjustColor(Bitmap bitmap, int color) {
		// For a colour of 0xFFFF0000, masking gives 16711680, and 16711680 / 65535 = 255 in
		// integer division. Blue is the low byte as is, so 0x80 gives 128.
		int red = (16711680 & color) / 65535;
		int green = (65280 & color) / 255;
		int blue = 255 & color;

		float[] colorTransform = { 0, 0, 0, 0, red, 0, 0, 0, 0, green, 0, 0, 0,
				0, blue, 0, 0, 0, 1, 0 };

		ColorFilter colorFilter = new ColorMatrixColorFilter(colorTransform);
		Drawable drawable = new BitmapDrawable(getResources(), bitmap);
		drawable.setColorFilter(colorFilter);

		return drawable;
	}

	@Override
	protected void onStart() {
		super.onStart();
		mSensorManager.registerListener(this, mAccelerometer,
				SensorManager.SENSOR_DELAY_FASTEST);
		
		// This runs on every start, so colours and music chosen in the settings screen take effect
		// on return.
		setupWidget();
		startTimer();
		isStop = false;
	}

	@Override
	protected void onStop() {
		// onStart registers the accelerometer listener again.
		mSensorManager.unregisterListener(this);
		super.onStop();
	}

	/**
	 * Resetting mTickCount gives each polling run a fresh 10,000-tick budget.
	 */
	private void start() {
		mTickCount = 0;
		mSensor.start();
		mHandler.postDelayed(mPollTask, POLL_INTERVAL);
	}

	/**
	 * Both pending tasks are removed so neither polling nor a sleeping restart can resume.
	 */
	private void stop() {
		mHandler.removeCallbacks(mSleepTask);
		mHandler.removeCallbacks(mPollTask);
		mSensor.stop();
		mTestMode = false;
	}

	private void sleep() {
		mSensor.stop();
		// The delay is mPollDelay × 100 ms, so 5 gives 500 ms before mSleepTask restarts polling.
		mHandler.postDelayed(mSleepTask, mPollDelay * 100);
	}

	public void onDestroy() {
		super.onDestroy();
		// This unregisters the accelerometer listener registered in onCreate and onStart.
		mSensorManager.unregisterListener(this);
		Music.stop(this);
		removeCallBackHandlers();
	}

	/**
	 * Animate the image
	 * 
	 * @throws IOException
	 */
	private void updateFlame() throws IOException {
		Bitmap bmp = null;
		// count cycles from 0 to 11, one frame per timer tick.
		if (count > 11)
			count = 0;

		// Tilting resets tiltedFrame to 310 in onSensorChanged, and each frame then adds count
		// to it. Frames with count 0, 1 and 2 ask for candle_310, candle_311 and candle_313.
		tiltedFrame = tiltedFrame+count;

		try {
			if (xOrientation == 2) {

				Matrix matrix = new Matrix();
				// Horizontally mirrored
				matrix.preScale(-1, 1);

				Bitmap bitmap = decodeAsset("candle_" + tiltedFrame + ".png");

				// Create a new bitmap scaled from an existing bitmap, when
				// possible.
				bmp = Bitmap.createBitmap(bitmap, 0, 0,
						bitmap.getWidth(), bitmap.getHeight(), matrix, true);
			}
			if (xOrientation == 1) {

				bmp = decodeAsset("candle_" + tiltedFrame + ".png");
			}

			if (xOrientation == 0) {
				bmp = decodeAsset("candle_" + count + ".png");
			}

		} catch (Exception e) {
			// If a tilted frame cannot be opened, the upright frame candle_<count> is shown
			// instead.
			bmp = decodeAsset("candle_" + count + ".png");
		}

		// The y tilt picks the flame height: 400 px for yOrientation 1, 300 px for 2, and the
		// decoded size for 0. Width always matches flamBitmap.
		if (yOrientation == 1) {
			bmp = Bitmap
					.createScaledBitmap(bmp, flamBitmap.getWidth(), 400, true);
		} else if (yOrientation == 2) {
			bmp = Bitmap
					.createScaledBitmap(bmp, flamBitmap.getWidth(), 300, true);
		}

		/**
		 * Read color value from user
		 */
		color = preference.getInt("flame", Color.TRANSPARENT);

		/** Set the flame by user predefine */
		if (color == Color.TRANSPARENT) {
			flamImageView.setImageBitmap(transparentBitmap);
			flamImageView.setBackgroundColor(Color.TRANSPARENT);
			flamImageView.setImageBitmap(bmp);
		} else {
			flamImageView.setImageBitmap(transparentBitmap);
			flamImageView.setBackgroundColor(Color.TRANSPARENT);
			flamImageView.setBackgroundDrawable(adjustColor(bmp, color));
		}
	}

	/** Decodes an image from assets/ and closes its stream. */
	private Bitmap decodeAsset(String name) throws IOException {
		try (InputStream in = getAssets().open(name)) {
			return BitmapFactory.decodeStream(in);
		}
	}

	/**
	 * Start timer
	 */
	private void startTimer() {
		try {
			AnimationDrawable animator = (AnimationDrawable) smokemageView
					.getBackground();
			animator.stop();
			smokemageView.setBackgroundColor(Color.TRANSPARENT);

			if (mTimer == null) {
				mTimer = new Timer();
			}

			if (mTimerTask == null) {
				mTimerTask = new TimerTask() {
					// This runs on the Timer thread, so it only sends UPDATE_FLAME and leaves
					// view changes to mHandler.
					public void run() {
						Log.i(TAG, "count: " + count);
						sendMessage(UPDATE_FLAME);

						// The timer thread waits here in 100 ms steps while isPause is true, and
						// count advances only after that.
						while (true) {
							try {
								Log.i(TAG, "sleep(1000)...");
								Thread.sleep(100);
							} catch (InterruptedException e) {
							}
							if (isPause == false) {
								break;
							}
						}

						count++;

					}
				};
			}

			// A TimerTask can be scheduled only once. When onStart calls this while the task is
			// still set, schedule throws IllegalStateException, the empty catch absorbs it, and
			// the existing schedule continues.
			if (mTimer != null && mTimerTask != null)
				mTimer.schedule(mTimerTask, delay, period);

		} catch (Exception e) {
		}
	}

	/**
	 * Stop the timer
	 */
	private void stopTimer() {

		flamImageView.setImageBitmap(transparentBitmap);
		flamImageView.setBackgroundColor(Color.TRANSPARENT);

		// A cancelled Timer cannot schedule again, so both references are dropped and startTimer
		// builds new ones.
		if (mTimer != null) {
			mTimer.cancel();
			mTimer = null;
		}

		if (mTimerTask != null) {
			mTimerTask.cancel();
			mTimerTask = null;
		}

		flamImageView.setBackgroundColor(Color.TRANSPARENT);
		flamImageView.setImageBitmap(transparentBitmap);

		smokemageView.setBackgroundResource(R.drawable.animation);
		/**
		 * Note: You need to use the AnimationDrawable object, and not the
		 * background of that view.!
		 */
		animation = (AnimationDrawable) smokemageView.getBackground();
		/* SET TO NULL TO REMOVE ANY TRANSPARENCY ISSUES */
		smokemageView.setImageDrawable(null);

		/** Set the smoke animation once */
		animation.setOneShot(true);
		// The smoke plays once after the flame goes out. Resetting count makes the next start
		// begin at frame 0.
		animation.start();
		count = 0;
	}

	/** targetView message */
	public void sendMessage(int id) {
		if (mHandler != null) {
			Message message = Message.obtain(mHandler, id);
			mHandler.sendMessage(message);
		}
	}

	@Override
	protected void onPause() {
		// Music stops whenever the activity leaves the foreground, and onResume restarts it if
		// "play_music" is "true".
		Music.stop(this);
		super.onPause();
	}

	@Override
	protected void onResume() {
		if(preference.getString("play_music","false").equals("true")) {
			Music.play(getBaseContext(), R.raw.tune);
		}
		super.onResume();
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {

	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		if(event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {

			int xAcceleration = (int)event.values[0];
			int yAcceleration = (int)event.values[1];						

			// Casting to int truncates toward zero, so any x reading strictly between -2 and 2
			// counts as level.
			if(xAcceleration >= 2) {
				xOrientation = 2;
				tiltedFrame = 310;
			} else if(xAcceleration <= -2 ){
				xOrientation = 1;
				tiltedFrame = 310;
			} else if(xAcceleration <= 1 && xAcceleration >=-1 ){
				xOrientation = 0;
			}

			// Integer y maps 0 or less to 2, 1 to 4 to 1, and 5 or more to 0. At exactly 5 the
			// third test overrides the second.
			if(yAcceleration <=0) {
				yOrientation = 2;
			} else if(yAcceleration <=5) {
				yOrientation = 1;
			}
			if(yAcceleration >=5) {
				yOrientation = 0;
			}
		}		
	}
	
	
    @Override
    public void onBackPressed() {

        // StartAppAd gets the back press before the activity handles it.
        StartAppAd.onBackPressed(this);

        super.onBackPressed();
        
    }

	/**
	 * Show exit dialog
	 */
	private void showExitDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setIcon(android.R.drawable.ic_dialog_info).setTitle("Rate Us")
		.setMessage("Thanks for using our app. Do you like our app and want to give us a good rating on google play?")
		.setPositiveButton("Yeah;-)", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
				rateApp();

			}
		}).setNegativeButton("No", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
				finish();
				// This stops sound polling and the flame timer so neither keeps running after
				// finish().
				removeCallBackHandlers();

			}
		});

		AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * Redirect the user to the Google Play store for rating this app
	 */
	private void rateApp()
	{
		Intent rateIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.belvaren.candlelight.free"));
		startActivity(rateIntent);
	}

	/**
	 * This remove the call back handlers because sound sensor is used for blow candle.
	 * without removing it continuously the activity will run at the background.
	 * Thats why removing the callback handlers is really important
	 */
	private void removeCallBackHandlers() {
		mHandler.removeCallbacks(mSleepTask);
		mHandler.removeCallbacks(mPollTask);
		mSensor.stop();
		stopTimer();
		mTestMode = false;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.my_options_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {		
		switch(item.getItemId()) {
		case R.id.support:
			showStartAppInterstitials();
			break;
		case R.id.top_apps:
			showStartAppInterstitials();
			break;

		default:
			return super.onOptionsItemSelected(item);
		}

		return true;
	}
	
	/**
	 * Show start app interstital only
	 */
	private void showStartAppInterstitials() {
		StartAppAd.showAd(this); 
	}
}
