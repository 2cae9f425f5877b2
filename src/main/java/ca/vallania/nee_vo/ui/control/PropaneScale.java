/*
 * Draws two horizontal limit lines with integer labels, positioned as percentages of the height of
 * the selected tank outline. Drawing happens on a logical 248-unit-wide canvas scaled uniformly to
 * the view. The outline path comes from TankShapeHelper and is used only for its bounds, never
 * drawn. The view height follows the logical aspect ratio, which setTankShape changes, so the
 * shape is set before layout.
 */
package ca.vallania.nee_vo.ui.control;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;

import ca.vallania.nee_vo.ui.control.TankShapeHelper.TankShape;

public class PropaneScale extends View {
	
	/**
	 * Logical height. It is not static because setTankShape adds the shape's offset to it. Each
	 * call adds again and nothing resets it.
	 */
	private float CANVAS_HEIGHT = 210;

	private static float CANVAS_WIDTH = 248;

	private float mScaleX;
	private float mScaleY;
	/**
	 * The smaller of the two axis scales, so logical units map uniformly and the drawing keeps its
	 * aspect ratio.
	 */
	private float mScaleToUse;
	
	private Paint mLinePaint;
	private Paint mTextPaint;
	
	private Paint mLineLimit1Paint;
	private Paint mTextLimit1Paint;
	
	private Paint mLineLimit2Paint;
	private Paint mTextLimit2Paint;
	
	/**
	 * Limits are percentages of tank height; a value of 0 or less hides that line and its label.
	 */
	private float limit1;
	private float limit2;
	
	private Boolean isBrandedView = false;
	
	private TankShapeHelper mShapeHelper;
	private TankShape tankShape = TankShape.DEFAULT;

	public PropaneScale(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		init();
		mShapeHelper = new TankShapeHelper();		
	}
	
	public void setLimit1(float limit) {
		this.limit1 = limit;
	}
	
	public void setLimit2(float limit) {
		this.limit2 = limit;
	}
	
	public void setIsBrandedView(Boolean value) {
		this.isBrandedView = value;
	}
	
	/**
	 * For shapes with a non-zero offset (20 units for HorizontalCylinder and VerticalOval), the
	 * logical canvas grows taller, and onMeasure then reports a taller view.
	 */
	public void setTankShape(TankShape shape)
	{
		this.tankShape = shape;
		
		CANVAS_HEIGHT += mShapeHelper.getTankShapeOffset(shape);
	}
	
	private void init() {
		mLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mLineLimit1Paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mLineLimit2Paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		
		mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mTextLimit1Paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mTextLimit2Paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		
		mLinePaint.setARGB(255, 71, 78, 101);
		
		mLineLimit1Paint.setARGB(255, 221, 154, 102);
		
		mLineLimit2Paint.setARGB(255, 206, 90, 65);		
		
		mTextPaint.setARGB(255, 116, 132, 157);
		
		mTextLimit1Paint.setARGB(255, 221, 154, 102);
		
		mTextLimit2Paint.setARGB(255, 206, 90, 65);

		
		mLinePaint.setStrokeWidth(0.5F);
		mLineLimit1Paint.setStrokeWidth(0.5F);		
		mLineLimit2Paint.setStrokeWidth(0.5F);
		
		// Text sizes are in logical units and are scaled by canvas.scale in onDraw like everything
		// else.
		mTextPaint.setTextSize(6);	
		mTextLimit1Paint.setTextSize(7);
		mTextLimit1Paint.setStyle(Paint.Style.FILL_AND_STROKE);
		mTextLimit1Paint.setTypeface(Typeface.DEFAULT_BOLD);		
		
		mTextLimit2Paint.setTextSize(7);
		mTextLimit2Paint.setTypeface(Typeface.DEFAULT_BOLD);
		mTextLimit2Paint.setStyle(Paint.Style.FILL_AND_STROKE);
	}
	
    @Override 
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    	int width = MeasureSpec.getSize(widthMeasureSpec);
    	// The height keeps the logical aspect ratio: a 496 px width gives round(496 * 210 / 248) =
    	// 420 px, or 460 px once a 20-unit offset is added.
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
		
		if(limit1 > 0 || limit2 > 0) {
			//Limit 1 value and text
			if(limit1 > 0) {
				// The percentage is measured down from the top of the path bounds: with top 10,
				// height 200 and limit1 25, y = 10 + 75 * 200 / 100 = 160.
				float yLimit1 = bounds.top + (100.0F - limit1) * bounds.height() / 100;
				
				// The line spans logical x 13 to 244. Labels sit at x 228, and the cast to int
				// truncates the value, so 33.9 shows as "33".
				canvas.drawLine(13, yLimit1, 244, yLimit1, mLineLimit1Paint);
				
				// The label goes below the line (+7) when this limit is the lower of the two and
				// above 2, or when it is above 97 and would otherwise rise past the top. Otherwise
				// it goes above the line (-2). With limits 20 and 30, the two labels move apart
				// instead of overlapping.
				if(limit1 < limit2 && limit1 > 2){					
					canvas.drawText(String.valueOf((int) limit1), 228, yLimit1 + 7  , mTextLimit1Paint);
				}
				else if(limit1 > 97) {
					canvas.drawText(String.valueOf((int) limit1), 228, yLimit1 + 7 , mTextLimit1Paint);
				} else {
					canvas.drawText(String.valueOf((int) limit1), 228, yLimit1 - 2 , mTextLimit1Paint);
				}
			}
			
			//Limit 2 value and text
			if(limit2 > 0) {
				float yLimit2 = bounds.top + (100.0F - limit2) * bounds.height() / 100;
			
				canvas.drawLine(13, yLimit2, 244, yLimit2, mLineLimit2Paint);
				
				// Mirrors the limit 1 rule: the lower limit's label drops below its line, and the
				// higher one stays above.
				if(limit2 < limit1 && limit2 > 2){
					canvas.drawText(String.valueOf((int) limit2), 228, yLimit2 + 7, mTextLimit2Paint);
				} else if (limit2 > 97){
					canvas.drawText(String.valueOf((int) limit2), 228, yLimit2 + 7, mTextLimit2Paint);
				} else {
					canvas.drawText(String.valueOf((int) limit2), 228, yLimit2 - 2, mTextLimit2Paint);
				}			
			}
		}
	}

}
