/*
 * Holds the shared color state of every picker view as three parallel representations: HSV in hsv,
 * HSL in hsl and 0–255 channels in rgb. It keeps them in step whenever one changes. The channel
 * setters rebuild hsv and hsl from rgb, while the hue, saturation and brightness setters edit hsl
 * and rebuild hsv and then rgb from it; getColor always reads hsv. After a change, the subclass
 * rebuilds its paints through updatePaints, a redraw is scheduled and the OnColorChangeListener
 * hears the new color, with the HSL setters passing it through the static tone lock first. It also
 * supplies slider gradient stops, ring interpolation and gesture plumbing for subclasses.
 */
package com.dalvetec.infinitestudio.color;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.view.GestureDetectorCompat;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.dalvetec.infinitestudio.R;
import com.dalvetec.infinitestudio.sketchbook.Pointer;
import com.dalvetec.infinitestudio.ui.CornerCircleDrawable;

/*
 * Base class for the custom color picker views that the app contains.
 */
public abstract class ColorPickerView extends View implements GestureDetector.OnGestureListener {

	public static final int MIN_DISTANCE = 10;

	protected GestureDetectorCompat mDetector;

	/**
	 * Seven opaque stops: red, yellow, green, cyan, blue, magenta and red again, so the first and
	 * last entries match and a ring drawn from them closes without a seam.
	 */
	protected final int[] hueColors = {Color.argb(255, 255, 0, 0),
			Color.argb(255, 255, 255, 0), Color.argb(255, 0, 255, 0),
			Color.argb(255, 0, 255, 255), Color.argb(255, 0, 0, 255),
			Color.argb(255, 255, 0, 255), Color.argb(255, 255, 0, 0)};

	/**
	 * Starts as the very same array object as hueColors; setRingColors swaps the reference and
	 * resetRingColors restores it.
	 */
	protected int[] ringColors = hueColors;

	/**
	 * 20 dp converted to pixels for this display; field initializers run after View's constructor
	 * returns, so getResources() is already usable here.
	 */
	protected int knobSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, getResources().getDisplayMetrics());

	protected CornerCircleDrawable control, hueControl;

	/**
	 * Static, so gamma and toneLock are shared by every picker instance; setGamma on any picker
	 * changes what toneLock(int) returns for all of them.
	 */
	public static float gamma = 0;
	public static boolean toneLock;

	/**
	 * hsv, hsl and rgb describe the same color and must be kept consistent; getColor derives its
	 * result from hsv alone.
	 */
	protected float[] hsv = new float[3];
	protected float[] hsl = new float[3];
	protected int[] rgb = new int[3];
	protected int prevColor;

	protected int w, h;

	public OnColorChangeListener listener;

	/**
	 * moving is read by onLongPress, which suppresses the long click while it is set.
	 */
	protected boolean set, moving;
	protected float downX, downY;
	protected float[] downHSV = new float[3];

	protected OnTwoDownListener twoDownListener;

	protected OnLongClickListener longListener;

	/**
	 * Both knobs are centered on the origin, so a knob has to be translated to its target point
	 * before drawing; bounds of plus and minus size make the diameter twice the size value.
	 */
	private void setup(){
		setId(R.id.color_square);

		// the hue knob is sized from resources, the main knob from its fixed dp size
		int hueKnobSize = (int) getResources().getDimension(R.dimen.knob_size);

		hueControl = new CornerCircleDrawable();
		hueControl.setBounds(-hueKnobSize, -hueKnobSize, hueKnobSize, hueKnobSize);
		hueControl.setColor(Color.WHITE);

		control = new CornerCircleDrawable();
		control.setBounds(-knobSize, -knobSize, knobSize, knobSize);
		control.setColor(Color.WHITE);
	}

	/**
	 * setup runs before init so the knobs exist when the subclass hook runs; subclass field
	 * initializers have not yet run when init is called from here.
	 */
	public ColorPickerView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setup();
		init();
	}

	public ColorPickerView(Context context) {
		super(context);
		setup();
		init();
	}

	public void setOnColorChangeListener(OnColorChangeListener l) {
		this.listener = l;
	}

	public interface OnColorChangeListener {

		public void colorChanged(int color);

		public void colorChanging(int color);

	}

	public int getColor() {
		return Color.HSVToColor(hsv);
	}

	/**
	 * Replaces one channel, then rebuilds hsv and hsl from the combined RGB color. The listener
	 * receives this raw color, without toneLock applied.
	 */
	public void setRed(int red) {
		rgb[0] = red;
		int c = Color.rgb(rgb[0], rgb[1], rgb[2]);
		Color.colorToHSV(c, hsv);
		HSLColor.fromRGB(c, hsl);
		update();
		if (listener != null) {
			listener.colorChanged(c);
		}
	}

	public void setGreen(int green) {
		rgb[1] = green;
		int c = Color.rgb(rgb[0], rgb[1], rgb[2]);
		Color.colorToHSV(c, hsv);
		HSLColor.fromRGB(c, hsl);
		update();
		if (listener != null) {
			listener.colorChanged(c);
		}
	}

	public void setBlue(int blue) {
		rgb[2] = blue;
		int c = Color.rgb(rgb[0], rgb[1], rgb[2]);
		Color.colorToHSV(c, hsv);
		HSLColor.fromRGB(c, hsl);
		update();
		if (listener != null) {
			listener.colorChanged(c);
		}
	}

	/**
	 * The three values go straight to HSLColor.toRGB; hsl is then rebuilt from the resulting color
	 * rather than copied from the arguments.
	 */
	public void setHSB(float hue, float saturation, float brightness) {
		int rgb = HSLColor.toRGB(hue, saturation, brightness);
		Color.colorToHSV(rgb, hsv);
		HSLColor.fromRGB(rgb, hsl);
		updateRGB();
		update();
		if (listener != null) {
			listener.colorChanged(toneLock(getColor()));
		}
	}

	/**
	 * Order matters: hsv must be rebuilt from hsl before updateRGB, because updateRGB reads the
	 * color back through getColor, which uses hsv.
	 */
	public void setHue(float hue) {
		hsl[0] = hue;
		int rgb = HSLColor.toRGB(hsl);
		Color.colorToHSV(rgb, hsv);
		updateRGB();
		update();
		if (listener != null) {
			listener.colorChanged(toneLock(getColor()));
		}
	}

	public void setSaturation(float saturation) {
		hsl[1] = saturation;
		int rgb = HSLColor.toRGB(hsl);
		Color.colorToHSV(rgb, hsv);
		updateRGB();
		update();
		if (listener != null) {
			listener.colorChanged(toneLock(getColor()));
		}
	}

	public void setBrightness(float brightness) {
		hsl[2] = brightness;
		int rgb = HSLColor.toRGB(hsl);
		Color.colorToHSV(rgb, hsv);
		updateRGB();
		update();
		if (listener != null) {
			listener.colorChanged(toneLock(getColor()));
		}
	}

	private void updateRGB() {
		int color = getColor();
		rgb[0] = Color.red(color);
		rgb[1] = Color.green(color);
		rgb[2] = Color.blue(color);
	}

	public int getRed() {
		return rgb[0];
	}

	public int getGreen() {
		return rgb[1];
	}

	public int getBlue() {
		return rgb[2];
	}

	public float getHue() {
		return hsl[0];
	}

	public float getSaturation() {
		return hsl[1];
	}

	public float getBrightness() {
		return hsl[2];
	}

	/**
	 * Gradient endpoints for a channel slider: the current color with one channel forced to 0
	 * (start) or 255 (end). For rgb (100, 150, 200), getStartRed gives (0, 150, 200) and getEndRed
	 * gives (255, 150, 200).
	 */
	public int getStartRed() {
		return Color.rgb(0, rgb[1], rgb[2]);
	}

	public int getStartGreen() {
		return Color.rgb(rgb[0], 0, rgb[2]);
	}

	public int getStartBlue() {
		return Color.rgb(rgb[0], rgb[1], 0);
	}

	public int getEndRed() {
		return Color.rgb(255, rgb[1], rgb[2]);
	}

	public int getEndGreen() {
		return Color.rgb(rgb[0], 255, rgb[2]);
	}

	public int getEndBlue() {
		return Color.rgb(rgb[0], rgb[1], 255);
	}

	/**
	 * Seven hue stops at 0, 60, ..., 360 degrees, handed to HSLColor as fractions 0, 1/6, ..., 1,
	 * keeping the current saturation and lightness so a hue slider previews the color at each hue.
	 */
	public int[] getHueColors() {
		int color = getColor();
		float[] HSL = new float[3];
		HSLColor.fromRGB(color, HSL);
		int[] a = new int[7];
		for (int i = 0; i < a.length; i++) {
			float h = (float) (i * 360f / (a.length - 1f));
			HSL[0] = h / 360;
			a[i] = HSLColor.toRGB(HSL);
		}
		return a;
	}

	/**
	 * Two stops, saturation 0 and 1, at the current hue and lightness.
	 */
	public int[] getSaturationColors() {
		int color = getColor();
		float[] HSL = new float[3];
		HSLColor.fromRGB(color, HSL);
		int[] a = new int[2];
		for (int i = 0; i < a.length; i++) {
			HSL[1] = (float) (i / 1f);
			a[i] = HSLColor.toRGB(HSL);
		}
		return a;
	}

	/**
	 * Three stops at lightness 0, 0.5 and 1 with the current hue and saturation, so the midpoint
	 * of the range is also a gradient stop.
	 */
	public int[] getBrightnessColors() {
		int color = getColor();
		float[] HSL = new float[3];
		HSLColor.fromRGB(color, HSL);
		int[] a = new int[3];
		for (int i = 0; i < a.length; i++) {
			HSL[2] = (float) (i / 2f);
			a[i] = HSLColor.toRGB(HSL);
		}
		return a;
	}

	public void setGamma(int color) {
		gamma = ColorHarmonizer.getGammaFromColor(color);
	}

	/**
	 * Returns the color unchanged unless the shared toneLock flag is on; otherwise ColorHarmonizer
	 * adjusts it using the shared gamma.
	 */
	public static int toneLock(int color) {
		if(!toneLock){
			return color;
		}
		return ColorHarmonizer.getHarmonizedColorFromGamma(color, gamma);
	}

	protected int[] getRingColors() {
		return ringColors;
	}

	public void setRingColors(int[] ringColors) {
		this.ringColors = ringColors;
		postInvalidate();
	}

	public void resetRingColors() {
		ringColors = hueColors;
		postInvalidate();
	}

	private int lerpChannel(int start, int end, float lerp) {
		return (start + Math.round(lerp * (end - start)));
	}

	/**
	 * pos in [0, 1] is spread over colors.length - 1 segments; the integer part picks a segment
	 * and the fraction blends its two ends channel by channel. With hueColors, pos 0.25 gives
	 * position 1.5, i 1 and lerp 0.5, blending yellow and green to (128, 255, 0) because
	 * Math.round(-127.5) is -127. Clamping pos at both ends keeps i + 1 inside the array.
	 */
	protected int interpColor(int[] colors, float pos) {

		if (pos <= 0) {
			return colors[0];
		} else if (pos >= 1) {
			return colors[colors.length - 1];
		}

		float position = pos * (colors.length - 1);
		int i = (int) position;
		float lerp = position - i;

		int c0 = colors[i];
		int c1 = colors[i + 1];

		int a = lerpChannel(Color.alpha(c0), Color.alpha(c1), lerp);
		int r = lerpChannel(Color.red(c0), Color.red(c1), lerp);
		int g = lerpChannel(Color.green(c0), Color.green(c1), lerp);
		int b = lerpChannel(Color.blue(c0), Color.blue(c1), lerp);
		return Color.argb(a, r, g, b);
	}

	/**
	 * Full external update: loads all three representations from color, recomputes the shared
	 * gamma from it, rebuilds paints, notifies the listener with the tone-locked color, then
	 * redraws.
	 */
	public void update(int color) {
		Color.colorToHSV(color, hsv);
		HSLColor.fromRGB(color, hsl);
		rgb[0] = Color.red(color);
		rgb[1] = Color.green(color);
		rgb[2] = Color.blue(color);
		setGamma(color);
		updatePaints();
		if (listener != null) {
			listener.colorChanged(toneLock(color));
		}
		postInvalidate();
	}

	public abstract void updatePaints();

	public void update() {
		updatePaints();
		postInvalidate();
	}

	/**
	 * Loads the color into all three representations and remembers it in prevColor. Unlike
	 * update(int), it does not rebuild paints, redraw, notify the listener or touch gamma.
	 */
	public void setPreviousColor(int color) {
		Color.colorToHSV(color, hsv);
		HSLColor.fromRGB(color, hsl);
		rgb[0] = Color.red(color);
		rgb[1] = Color.green(color);
		rgb[2] = Color.blue(color);
		prevColor = color;
	}

	/**
	 * Also kept in longListener, because getOnLongClickListener and onLongPress read that field.
	 */
	public void setOnLongClickListener(OnLongClickListener l) {
		super.setOnLongClickListener(l);
		longListener = l;
	}

	public OnLongClickListener getOnLongClickListener() {
		return longListener;
	}

	/**
	 * Fires the long click only when the Pointer built from the event reports a finger and moving
	 * is false.
	 */
	public void onLongPress(MotionEvent e) {
		Pointer p = new Pointer(0);
		p.update(e, 0);
		if (p.isFinger() && longListener != null && !moving) {
			longListener.onLongClick(this);
		}
	}

	public interface OnTwoDownListener {
		public void onTwoDown(float x, float y);
	}

	public void setOnTwoDownListener(OnTwoDownListener listener) {
		this.twoDownListener = listener;
	}

	public OnTwoDownListener getOnTwoDownListener() {
		return twoDownListener;
	}

	/**
	 * These gesture callbacks return false and so consume nothing; subclasses override the ones
	 * they need.
	 */
	@Override
	public boolean onDown(MotionEvent arg0) {
		return false;
	}

	@Override
	public boolean onFling(MotionEvent arg0, MotionEvent arg1, float arg2,
			float arg3) {
		return false;
	}

	@Override
	public void onShowPress(MotionEvent arg0) {

	}

	@Override
	public boolean onSingleTapUp(MotionEvent arg0) {
		return false;
	}

	@Override
	public boolean onScroll(MotionEvent arg0, MotionEvent arg1, float arg2,
			float arg3) {
		return false;
	}
	
	/**
	 * Empty hook called at the end of both constructors.
	 */
	public void init(){
		
	}

}
