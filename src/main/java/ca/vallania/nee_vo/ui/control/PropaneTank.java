/*
 * Draws a tank outline filled from the bottom up to a percentage level, with the number and a
 * percent sign in two circles at the tank's center. The outline from TankShapeHelper clips every
 * drawing step. Colors and gradients are fixed at construction, either as defaults or from the
 * host activity's skin. Scaling and level placement use the same logical 248-unit canvas and
 * bounds formula as PropaneScale, so an equal percentage lands on the same y in both views.
 */
package ca.vallania.nee_vo.ui.control;

import android.content.Context;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Shader.TileMode;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;

import ca.vallania.nee_vo.services.models.Skin;
import ca.vallania.nee_vo.ui.activity.NeeVoActivity;
import ca.vallania.nee_vo.ui.control.TankShapeHelper.TankShape;

public class PropaneTank extends View {
	
	/**
	 * Logical height, increased by setTankShape. Gradients were already built in init from the
	 * base value of 210.
	 */
	private float CANVAS_HEIGHT = 210;

	private static float CANVAS_WIDTH = 248;
	private Skin skin;
	private float mScaleX;
	private float mScaleY;
	private float mScaleToUse;
	
		
	private Paint mTankEdgePaint;
	private Paint mTankPaint;
	private Paint mFillPaint;
	
	private Paint mCircles1Paint;
	private Paint mCircles2Paint;
	
	private Paint mLevelPaint;
	private Paint mPercentSymbolPaint;
		
	private int tankLevel;
	private TankShape tankShape = TankShape.DEFAULT;
	private TankShapeHelper mShapeHelper;
	
	public PropaneTank(Context context, AttributeSet attrs) {
		super(context, attrs);
					
		// The context must be a NeeVoActivity, or the cast throws ClassCastException. A null skin
		// keeps the default colors.
		skin = ((NeeVoActivity)context).getUnitSkin();
		init();
		mShapeHelper = new TankShapeHelper();
	}
	
	/**
	 * The level is used as a percentage with no clamping. Values of 0 or less draw no fill, and
	 * values above 100 put the fill top above the outline, where the clip hides it.
	 */
	public void setTankLevel(int level) {
		this.tankLevel = level;
	}
	
	public void setTankShape(TankShape shape)
	{
		this.tankShape = shape;
		
		CANVAS_HEIGHT += mShapeHelper.getTankShapeOffset(shape);
	}
	
	private void init() {
		mTankPaint = new Paint(Paint.ANTI_ALIAS_FLAG);		
		mFillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		
		mCircles1Paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mCircles2Paint = new Paint(Paint.ANTI_ALIAS_FLAG);

		mLevelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mPercentSymbolPaint = new Paint(Paint.ANTI_ALIAS_FLAG);												
		
		mTankEdgePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		
		mTankPaint.setARGB(255, 63, 70, 96);
		mFillPaint.setARGB(255, 158, 195, 224);
		mCircles1Paint.setARGB(255, 249, 139, 35);
		mCircles2Paint.setARGB(255, 249, 139, 35);
		mLevelPaint.setColor(Color.WHITE);
		mPercentSymbolPaint.setColor(Color.WHITE);

		// Default shaders are radial gradients centered on the logical canvas, with radii of three
		// fifths (126) and four fifths (168) of the 210 height.
		Shader tankGradient = new RadialGradient(CANVAS_WIDTH/2, CANVAS_HEIGHT/2, (CANVAS_HEIGHT * 3)/5,  Color.argb(255, 84, 93, 126), Color.argb(255, 51, 55, 72), TileMode.CLAMP);
		Shader fillGradient = new RadialGradient(CANVAS_WIDTH/2, CANVAS_HEIGHT/2, (CANVAS_HEIGHT * 4)/5, Color.argb(255, 158, 195, 224) , Color.argb(100, 158, 195, 224), TileMode.CLAMP);
		Shader tankEdgeGradient = new RadialGradient(CANVAS_WIDTH/2, CANVAS_HEIGHT/2, (CANVAS_HEIGHT * 3)/5,  Color.argb(255, 84, 93, 126), Color.argb(255, 51, 55, 72), TileMode.CLAMP);
		
		if(skin != null) {
			
			// sets main colors
			
			mCircles1Paint.setColor(skin.getMainColor());
			mCircles2Paint.setColor(skin.getMainColor());
			
			//sets secondary colors
			mFillPaint.setColor(skin.getSecondaryColor());			
			
			
			mLevelPaint.setColor(skin.getTextColor());			
			mPercentSymbolPaint.setColor(skin.getTextColor());
			
			// With a skin, the tank body becomes a vertical grey gradient that is lightest at
			// mid-height. The fill uses the same color at both stops, so it is flat, and the edge
			// is a flat grey.
			tankGradient = new LinearGradient(0, 0, 0, CANVAS_HEIGHT, new int[] { Color.argb(255, 190,190,190),  Color.argb(255, 215,215,215), Color.argb(255, 190,190,190)}, new float[] {0, 0.5f, 1}, TileMode.CLAMP);		
			fillGradient = new RadialGradient(CANVAS_WIDTH/2, CANVAS_HEIGHT/2, (CANVAS_HEIGHT * 3)/5,  skin.getSecondaryColor(), skin.getSecondaryColor(), TileMode.CLAMP);
			tankEdgeGradient =  new LinearGradient(0, 0, 0, CANVAS_HEIGHT, Color.argb(255, 165,165,165),  Color.argb(255, 165,165,165), TileMode.CLAMP);
		}
		
		// A blur of 10 logical units softens the body rectangle's edges against the edge layer
		// beneath it.
		mTankPaint.setMaskFilter(new BlurMaskFilter(10, BlurMaskFilter.Blur.NORMAL));
		
		mTankPaint.setShader(tankGradient);
		mFillPaint.setShader(fillGradient);
		
		mTankEdgePaint.setShader(tankEdgeGradient);
		
		mLevelPaint.setTextAlign(Align.CENTER);
		mLevelPaint.setTextSize(26);
		mLevelPaint.setTypeface(Typeface.DEFAULT_BOLD);
		
		mPercentSymbolPaint.setTextAlign(Align.CENTER);
		mPercentSymbolPaint.setTextSize(14);
		mPercentSymbolPaint.setTypeface(Typeface.DEFAULT_BOLD);
				
		mCircles1Paint.setShadowLayer(0, 0, 0, Color.argb(150, 0, 0, 0));
		// Software rendering covers the whole view, which the blur mask filter and shadow layer
		// paint effects rely on.
		setLayerType(View.LAYER_TYPE_SOFTWARE, mCircles1Paint);			
	}
	
    @Override 
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    	int width = MeasureSpec.getSize(widthMeasureSpec);
    	int height = Math.round(width * CANVAS_HEIGHT / CANVAS_WIDTH);
    	
    	setMeasuredDimension(width,height);
    }
    

	
    @Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		mScaleX = getWidth() / CANVAS_WIDTH;
		mScaleY = getHeight() / CANVAS_HEIGHT;
		
		mScaleToUse = mScaleX < mScaleY ? mScaleX : mScaleY;
		
	    canvas.scale(mScaleToUse, mScaleToUse);
	        
		Path path = mShapeHelper.getProductTankShape(tankShape);
        
        RectF bounds = new RectF();
        path.computeBounds(bounds, true);
        
        // clip all drawing to the tank outline
        canvas.clipPath(path);
                
        float tankHeight = bounds.height();    
        float cy = bounds.centerY();          
	
        // Layers are drawn back to front. The edge color fills the clip, then the blurred body is
        // inset 60 by 15 units to leave a rim, then the fill is drawn, then the circles.
        canvas.drawRect(0, 0, CANVAS_WIDTH, CANVAS_HEIGHT, mTankEdgePaint);
        canvas.drawRect(60, 15, CANVAS_WIDTH - 60, CANVAS_HEIGHT - 15, mTankPaint);
        if(tankLevel > 0) {
        	// Fill runs from fillTop to the bottom of the canvas: with bounds top 10, height 200
        	// and level 40, fillTop = 10 + 200 * 60 / 100 = 130.
        	float fillTop = bounds.top + tankHeight * (100 - tankLevel) / 100 ;
        	canvas.drawRect(0, fillTop, CANVAS_WIDTH,CANVAS_HEIGHT, mFillPaint);
        }
                       
        // The main circle has radius 37 at the shape's vertical center. The smaller circle sits 31
        // right and 24 up, with radius 14, and holds the percent sign.
        canvas.drawCircle(CANVAS_WIDTH / 2, cy, 37, mCircles1Paint);
        canvas.drawCircle(CANVAS_WIDTH / 2 + 31, cy -24, 14, mCircles2Paint);
        
        // level text
        float textCy = cy - (mLevelPaint.descent() + mLevelPaint.ascent()) / 2 ; 
        canvas.drawText(String.valueOf(tankLevel), CANVAS_WIDTH / 2, textCy, mLevelPaint);
        // The percent sign is centered in the small circle the same way, then nudged 2 units right
        // and 2 up.
        canvas.drawText("%", CANVAS_WIDTH / 2 + 31 + 2, cy -24 - (mPercentSymbolPaint.descent() + mPercentSymbolPaint.ascent()) / 2 - 2, mPercentSymbolPaint);
    }
}
