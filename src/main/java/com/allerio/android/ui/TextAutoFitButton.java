package com.allerio.android.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

import com.allerio.android.R;
import com.allerio.android.mapping.d2.containers.CoordinateSet;

import java.util.ArrayList;

/**
 * A text view that draws its own centred, size-fitted text, optionally over a filled and outlined
 * polygon scaled by its parent's scale factor.
 */
public class TextAutoFitButton extends TextView {

	public static final int TYPE_NONE              	= 0;
	public static final int TYPE_ANNOTATION_TEXT   	= 1;
	public static final int TYPE_ANNOTATION_IMAGE  	= 2;
	public static final int TYPE_ANNOTATION_SHAPE  	= 3;	

	/**
	 * Below this width in pixels, text is neither sized nor drawn.
	 */
	private static final float MINIMUM_WIDTH_TO_DIPLAY_TEXT = 20.0f;	

	private int annotationType;	
	
	private int fillColor 	= Color.WHITE;
	private int outlineColor = Color.BLACK;
	private int textColor = Color.WHITE;	
	
	private float scaleFactor = 1.0f;

	/**
	 * Holds the text size from the constructor, restored whenever the shape path is rebuilt.
	 */
	private final float DEFAULT_TEXT_SIZE;

	private Paint textPaint;
	private int mViewHeight, mViewWidth, mTextBaseline;
	private Boolean bRotate = false;
	
	private Paint shapePaint;

	private Path shapePath;
	private ArrayList<CoordinateSet> zeroBasedShapePoints;
	private float bgx, bgy, bgStartX, bgStartY;

	AbsoluteLayoutEg absLayout;

	public TextAutoFitButton(Context context) {
		super(context);
		this.DEFAULT_TEXT_SIZE = this.getTextSize();		
		init();
	}

	public TextAutoFitButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.DEFAULT_TEXT_SIZE = this.getTextSize();		
		init();
	}

	public TextAutoFitButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.DEFAULT_TEXT_SIZE = this.getTextSize();		
		init();
	}

	void adjustTextSizeDefault() {
		// Set values that will work well here
		textPaint.setTextSize(100);
		textPaint.setTextScaleX(1.0f);
		// The Rect will hold the bounds of the text at the reference size.
		Rect bounds = new Rect();
		String text = getText().toString();
		// This function modifies our Rect bounds to wrap around the text.
		textPaint.getTextBounds(text, 0, text.length(), bounds);
		// Fit the text to 80% of the height or 80% of the width,
		// whichever is the limiting factor.
		int h = bounds.bottom - bounds.top;
		float targetH = mViewHeight * 0.80f;
		// An empty string gives zero bounds, so the float division yields infinity or NaN.
		float sizeh = (targetH / h) * 100;
		// Another target size, horizontally, in this case it's 80% of the width.
		int w = bounds.right - bounds.left;
		float targetW = mViewWidth * 0.80f;
		float sizew = (targetW / w) * 100;
		// Now that we have values that should work, set them.
		textPaint.setTextSize(Math.min(sizeh, sizew));

		// Measure the bounds again at the new text size
		textPaint.getTextBounds(text, 0, text.length(), bounds);

		// Centres the text vertically; onDraw subtracts this value from the view height to get the
		// y of the baseline.
		mTextBaseline = (bounds.bottom + (mViewHeight - (bounds.bottom - bounds.top)) / 2);
	}

	void adjustTextSizeAnnotation() {
		// Set values that will work well here
		textPaint.setTextSize(100);
		textPaint.setTextScaleX(1.0f);
		// The Rect will hold the bounds of the text at the reference size.
		Rect bounds = new Rect();
		String text = getText().toString();
		// This function modifies our Rect bounds to wrap around the text.
		textPaint.getTextBounds(text, 0, text.length(), bounds);
		// Fit the text to the full height or width, whichever is the limiting
		// factor; tall views get the text rotated.

		float targetW;
		float targetH;

		// A view more than twice as tall as wide swaps its targets and draws the text turned by
		// -90 degrees.
		if( mViewHeight > (mViewWidth * 2 )){
			bRotate = true;
			targetH = mViewWidth * 1.0f;
			targetW = mViewHeight * 1.0f;
		}else{
			bRotate = false;
			targetH = mViewHeight * 1.0f;
			targetW = mViewWidth * 1.0f;
		}		
		int h = bounds.bottom - bounds.top;
		float sizeh = (targetH / h) * 100;
		// Another target size, horizontally.
		int w = bounds.right - bounds.left;


		float sizew = (targetW / w) * 100;
		// Now that we have values that should work, set them.
		textPaint.setTextSize(Math.min(sizeh, sizew));

		// Measure the bounds again at the new text size
		textPaint.getTextBounds(text, 0, text.length(), bounds);

		mTextBaseline = (bounds.bottom + (mViewHeight - (bounds.bottom - bounds.top)) / 2);
	}

	private void drawBackgroundShape( Canvas canvas ){
		// Assumes the parent is an AbsoluteLayoutEg; any other parent throws a ClassCastException.
		absLayout = ((AbsoluteLayoutEg)this.getParent());
		// The path is rebuilt only when the parent's scale has changed or the path is empty, so
		// repeated draws reuse it.
		if( (absLayout.getScaleFactor() != scaleFactor) || shapePath.isEmpty() ){

			shapePath.rewind();

			scaleFactor =  absLayout.getScaleFactor();
			// Float.MIN_VALUE marks "no first point yet"; a scaled point with exactly that value
			// would be treated as the start again.
			bgStartX = bgStartY = Float.MIN_VALUE;			
			for( int i = 0; i < zeroBasedShapePoints.size() ; i++){
				bgx = (float) ( zeroBasedShapePoints.get(i).getX() * scaleFactor ); 
				bgy = (float) ( zeroBasedShapePoints.get(i).getY() * scaleFactor );				
				if( bgStartX == Float.MIN_VALUE ){
					bgStartX = bgx;
					bgStartY = bgy;
					shapePath.moveTo( bgStartX, bgStartY );
				}
				else{
					shapePath.lineTo( bgx, bgy );
				}
			}
			// Closes the polygon back to its first point.
			shapePath.lineTo( bgStartX, bgStartY );
			// Calling setTextSize from inside onDraw can request another layout and redraw.
			setTextSize( TypedValue.COMPLEX_UNIT_PX, DEFAULT_TEXT_SIZE );
			drawPath( canvas );		
		}else{
			drawPath( canvas );
		}
	}

	private void drawPath( Canvas canvas ){
		// Fills first, then strokes, so the outline stays visible over the fill.
		shapePaint.setStyle(Paint.Style.FILL);
		shapePaint.setColor( fillColor );
		canvas.drawPath(shapePath, shapePaint);

		shapePaint.setStyle(Paint.Style.STROKE);
		shapePaint.setColor( outlineColor );
		canvas.drawPath(shapePath, shapePaint);
	}

	public int getAnotationType(){
		return annotationType;
	}

	private void init() {
		annotationType = TYPE_NONE;
		textPaint = new Paint();
		textPaint.setTypeface(Typeface.DEFAULT);
		textPaint.setTextAlign(Paint.Align.CENTER);
		textPaint.setAntiAlias(true);

		shapePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		shapePath = new Path();		
	}

	@Override
	protected void onDraw(Canvas canvas) {

		if( zeroBasedShapePoints != null  ){
			// At least three points are needed to enclose an area.
			if( zeroBasedShapePoints.size() > 2){ // If shape has enough points
				drawBackgroundShape( canvas );
			}
		}

		if( getWidth() < MINIMUM_WIDTH_TO_DIPLAY_TEXT ) return; // If the width is too small not draw text
		
		switch( annotationType ){
		case TYPE_NONE:
			// A booth whose fill equals the selected colour gets the selected text colour; all
			// others get the default.
			if( fillColor == getContext().getResources().getColor( R.color.map_booth_fill_selected ) ){ 
				textPaint.setColor( getContext().getResources().getColor( R.color.map_text_selected ) );
			}
			else textPaint.setColor( getContext().getResources().getColor( R.color.map_text_default ) );
			break;
		case TYPE_ANNOTATION_IMAGE:
		case TYPE_ANNOTATION_SHAPE:	
		case TYPE_ANNOTATION_TEXT:	
			textPaint.setColor( textColor );
			break;
		}

		if( bRotate ){
			// Rotates about the view centre, so the text is drawn in swapped coordinates.
			canvas.rotate(-90, mViewWidth/2, mViewHeight/2);
		}

		canvas.drawText(getText().toString(), mViewWidth/2, mViewHeight - mTextBaseline, textPaint);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		mViewWidth = w;
		mViewHeight = h;
		// Sizing happens only here, so text set after the size is fixed keeps the old fitted size.
		if( w != oldw || h != oldh ){
			if( w < MINIMUM_WIDTH_TO_DIPLAY_TEXT ) return; // If the width is too small not draw text
			if( getAnotationType() != TYPE_NONE ){  
				adjustTextSizeAnnotation();
			}
			else{
				adjustTextSizeDefault();
			}
		}
	}	

	public void setColors( int fillColor, int outlineColor ){
		this.fillColor = fillColor;
		this.outlineColor = outlineColor;
	}

	public void setColors( int fillColor, int outlineColor, int textColor ){
		this.fillColor = fillColor;
		this.outlineColor = outlineColor;
		this.textColor = textColor;
	}
	
	public void setAnotationType( int type ){
		annotationType = type;		
	}
	
	public void setScaleFactor( float scaleFactor ){
		this.scaleFactor = scaleFactor;
		shapePath.rewind();
	}
	
	public void setZeroBasedShapePoints( ArrayList<CoordinateSet> shapePointList ){
		zeroBasedShapePoints = shapePointList;
		shapePath.rewind();
	}
}
