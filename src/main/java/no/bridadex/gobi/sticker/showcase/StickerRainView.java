/*
 * Draws a field of spinning sprites cut from a bitmap atlas that fall down the view, with tilt
 * from the accelerometer pushing them sideways and changing their fall speed. Particles are placed
 * at random once at construction. While attached, a sensor listener blends readings into gravity,
 * and each onDraw reads it to move, rotate and recycle every particle, then calls invalidate so
 * drawing repeats every frame.
 */
package no.bridadex.gobi.sticker.showcase;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;

import java.util.Random;

import no.bridadex.gobi.R;

public class StickerRainView extends View {

	private int particleCount = 60;

	Particle[] particles;

	private int screenWidth;

	private float halfWidth;
	private float halfHeight;

	private final int tileWidth = 135;
	private final int tileHeight = 135;
	private final int spriteWidth = 32;
	private final int spriteHeight = 32;

	private Bitmap atlas;
	Rect[] sourceRects;
	private int diagonal;
	private RectF bounds;
	private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	private Random random;

	/** Used to combine sensor input with a minor delay */
	float[] gravity = {0, 9.8f};
	private final double waveOffset = 195;
	private final double wavePeriod = 640;

	private SensorEventListener sensorListener;
	private SensorManager sensorManager;

	public StickerRainView(Context context) {
		this(context, null);
	}

	public StickerRainView(Context context, @Nullable AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public StickerRainView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init(context);
	}

	@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
	public StickerRainView(Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
		init(context);
	}

	private void init(Context context) {
		random = new Random(System.currentTimeMillis());
		initParticles(context);
	}

	private void initParticles(Context context) {
		atlas = BitmapFactory.decodeResource(context.getResources(), R.drawable.confetti_atlas, null);

		sourceRects = new Rect[3];
		for (int i = 0; i < 3; i++) {
			for (int j = 0; j < 1; j++) {
				// The inner loop runs once, so the three tiles sit side by side in one row; index
				// 2, for example, covers x 270 to 405 and y 0 to 135.
				sourceRects[j + i * 1] = new Rect(i * tileWidth, j * tileHeight, (i + 1) * tileWidth, (j + 1) * tileHeight);
			}
		}

		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		float dpMultiplier = dm.density;
		screenWidth = dm.widthPixels;
		int screenHeight = dm.heightPixels;
		// One rectangle, 32 dp square (96 px at density 3), is moved with offsetTo for every
		// particle rather than allocating per draw.
		bounds = new RectF(0, 0, spriteWidth * dpMultiplier, spriteHeight * dpMultiplier);

		halfWidth = bounds.width() / 2;
		halfHeight = bounds.height() / 2;

		// For a 96 px square this is sqrt(18432) ≈ 135; it serves as the margin that lets a
		// rotated sprite leave the screen fully.
		diagonal = (int) Math.sqrt(bounds.width() * bounds.width() + bounds.height() * bounds.height());

		particles = new Particle[particleCount];
		for (int i = 0; i < particleCount; i++) {
			// With width 1080 and diagonal 135, nextInt(1215) - 67 spreads x from -67 to 1147,
			// partly past both edges.
			int x = (random.nextInt(screenWidth + diagonal) - (int) (diagonal * 0.5));
			int y = (random.nextInt(screenHeight + diagonal) - (int) (diagonal * 0.5));
			float rotation = random.nextFloat() * 360;
			float spin = random.nextFloat() * 360 - 180;
			int spriteIndex = random.nextInt(3);
			particles[i] = new Particle(x, y, rotation, spin, spriteIndex);
		}
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();

		// Input listener flow
		if (isInEditMode()) {
			return;
		}
		sensorManager = (SensorManager) getContext().getSystemService(Context.SENSOR_SERVICE);
		sensorListener = new SensorEventListener() {
			@Override
			public void onSensorChanged(SensorEvent event) {
				// Each reading is averaged with the previous value, so older input fades by half
				// per event: 9.8 followed by a reading of 0 gives 4.9, then 2.45.
				gravity[0] = (gravity[0] + event.values[0]) / 2;
				gravity[1] = (gravity[1] + event.values[1]) / 2;
			}

			@Override
			public void onAccuracyChanged(Sensor sensor, int accuracy) {
			}
		};
		sensorManager.registerListener(sensorListener,
				sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
				SensorManager.SENSOR_DELAY_UI);

	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();

		// This stays null when attaching returned early in edit mode.
		if (sensorManager != null) {
			sensorManager.unregisterListener(sensorListener);
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Drift deltas based on device orientation
		float dX = (float) (-gravity[0] * 1.9200001823902173);
		// At rest, with gravity[1] = 9.8, dY is 20.8 × 0.4 × 1.92 ≈ 16, and each frame moves a
		// particle 0.85 of that, about 13.6 px.
		float dY = (float) ((gravity[1] + 11.0) * 0.4 * 1.9200001823902173);

		for (int i = 0; i < particleCount; i++) {
			Particle p = (Particle) particles[i];

			double timeMillis = System.currentTimeMillis();

			// A sideways wobble applied only to the drawn position, never stored; its amplitude
			// grows as 195 + i², and the + 1000 keeps the divisor nonzero when i is 0.
			float oX = dX + (float) ((waveOffset + (i * i)) * Math.sin((timeMillis / (wavePeriod * i + 1000)) + i));
			p.y += (dY * 0.85);

			// A particle more than one diagonal below the bottom restarts one diagonal above the
			// top at a random x in [0, screenWidth).
			if (p.y > getBottom() + diagonal) {
				p.y = -diagonal;
				p.x = random.nextInt(screenWidth);
			}

			p.x += dX;

			float drawX = p.x + oX;
			float drawY = p.y;

			p.rotation += p.spin * 0.016f;

			bounds.offsetTo(drawX, drawY);

			canvas.save();
			// Rotation pivots on the sprite's centre, so sprites spin in place.
			canvas.rotate(p.rotation, drawX + halfWidth, drawY + halfHeight);
			canvas.drawBitmap(atlas, sourceRects[p.spriteIndex], bounds, paint);
			canvas.restore();
		}

		// Motion is per frame, not per elapsed time, so speed follows the frame rate.
		invalidate();
	}

	private static final class Particle {
		public float x;
		public float y;
		public float rotation;
		public float spin;
		public int spriteIndex;

		public Particle(float x, float y, float rotation, float spin, int spriteIndex) {
			this.x = x;
			this.y = y;
			this.rotation = rotation;
			this.spin = spin;
			this.spriteIndex = spriteIndex;
		}
	}
}
