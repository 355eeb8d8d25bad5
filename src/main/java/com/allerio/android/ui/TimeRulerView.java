/*
 * Draws an hour ruler (dividers, a margin strip and right-aligned hour labels) and converts a
 * timestamp into a vertical pixel offset on that ruler. The constructor reads the event time zone
 * and hour range from the app config, and the view's tag then picks one of five presets that
 * override sizes, colors and sometimes the hours. The measured height, each drawn row and
 * getTimeVerticalOffset all use the same mHourHeight and mStartHour, so a block placed at an
 * offset lines up with the drawn row for its hour.
 */
package com.allerio.android.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.format.Time;
import android.util.AttributeSet;
import android.view.View;

import com.allerio.android.AlleRioApplication;
import com.allerio.android.config.AppConfig;
import com.allerio.android.utils.UIUtils;

import java.util.TimeZone;

public class TimeRulerView extends View {

    /**
     * Defaults in raw pixels, used when no preset matches; the presets convert their sizes from
     * dip.
     */
    private int mHeaderWidth = 70;
    private int mHourHeight = 90;
    private boolean mHorizontalDivider = true;
    private int mLabelTextSize = 20;
    private int mLabelPaddingLeft = 8;
    private int mLabelColor = Color.BLACK;
    private int mDividerColor = Color.LTGRAY;
    private int mMarginColor = Color.LTGRAY;

    private Paint mDividerPaint = new Paint();
    private Paint mMarginPaint = new Paint();
    private Paint mLabelPaint = new Paint();
    /**
     * Lets hour and minute be read in the event's time zone, not the device's.
     */
    private TimeZone confTimeZone;
    
    /**
     * Visible hour range; mEndHour itself gets no row, so 8 to 18 draws ten rows.
     */
    private int mStartHour;
    private int mEndHour;

    // Panel types      
    private final static String TYPE_SCHEDULE_HEADER = "schedule_header"; 
    private final static String TYPE_SCHEDULE_MARGIN = "schedule_margin"; 
    private final static String TYPE_SCHEDULE_PANEL  = "schedule_panel"; 
    private final static String TYPE_MYAGENDA_MARGIN = "my_agenda_margin"; 
    private final static String TYPE_MYAGENDA_PANEL = "my_agenda_panel"; 
    
    // five panel types, taken from the view's tag, to differentiate headers and panels per view
    public TimeRulerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        
        AppConfig config = AlleRioApplication.getConfig(context, false);
        confTimeZone = TimeZone.getTimeZone(config.getEventTimeZone());
        mStartHour = config.getSchedule().getCalendarStartHour();
        mEndHour = config.getSchedule().getCalendarEndHour();
        
        // The tag picks the panel type; a view with no tag, such as one made in code, or with an
        // unknown tag keeps the field defaults.
        final String type = getTag() != null ? (String) getTag() : "";
        
        if (type.equals(TYPE_SCHEDULE_HEADER)) {
        	
			mHeaderWidth = 0;
        	mHourHeight = UIUtils.dipToPixels(40, context);
        	mHorizontalDivider = false;
        	mLabelTextSize = UIUtils.dipToPixels(13, context);
        	mLabelPaddingLeft = UIUtils.dipToPixels(5, context); 		
        	mLabelColor = Color.parseColor("#6C6B6C");
        	mDividerColor = Color.parseColor("#6C6B6C");
        	mMarginColor = Color.parseColor("#6C6B6C");
        	
        	// The header preset always shows exactly one 40dip row labelled 12am, whatever the
        	// config says.
        	mStartHour = 0;
        	mEndHour = 1;
        	
        } else if (type.equals(TYPE_SCHEDULE_MARGIN)) {
        	
        	mHeaderWidth = UIUtils.dipToPixels(46, context);
        	mHourHeight = UIUtils.dipToPixels(80, context);
        	mHorizontalDivider = false;
        	mLabelTextSize = UIUtils.dipToPixels(13, context);
        	mLabelPaddingLeft = UIUtils.dipToPixels(5, context); 		
        	mLabelColor = Color.WHITE;
        	mDividerColor = Color.TRANSPARENT;
        	mMarginColor = Color.TRANSPARENT;
        	
        } else if (type.equals(TYPE_SCHEDULE_PANEL)) {
        	
        	mHeaderWidth = 0;
        	mHourHeight = UIUtils.dipToPixels(80, context);
        	mHorizontalDivider = true;
        	mLabelTextSize = UIUtils.dipToPixels(13, context);
        	mLabelPaddingLeft = UIUtils.dipToPixels(5, context); 		
        	mLabelColor = Color.WHITE;
        	mDividerColor = Color.parseColor("#999999");
        	mMarginColor = Color.parseColor("#3F4143");
        	
        } else if (type.equals(TYPE_MYAGENDA_MARGIN)) {
        	
        	mHeaderWidth = UIUtils.dipToPixels(46, context);
        	mHourHeight = UIUtils.dipToPixels(80, context);
        	mHorizontalDivider = false;
        	mLabelTextSize = UIUtils.dipToPixels(13, context);
        	mLabelPaddingLeft = UIUtils.dipToPixels(5, context); 		
        	mLabelColor = Color.parseColor("#333333");
        	mDividerColor = Color.TRANSPARENT;
        	mMarginColor = Color.TRANSPARENT;
        	
        } else if (type.equals(TYPE_MYAGENDA_PANEL)) {
        	
        	mHeaderWidth = 0;
        	mHourHeight = UIUtils.dipToPixels(80, context);
        	mHorizontalDivider = true;
        	mLabelTextSize = UIUtils.dipToPixels(13, context);
        	mLabelPaddingLeft = UIUtils.dipToPixels(5, context); 		
        	mLabelColor = Color.WHITE;
        	mDividerColor = Color.parseColor("#999999");
        	mMarginColor = Color.parseColor("#3F4143");
        }
    }

    public TimeRulerView(Context context) {
        this(context, null);
    }

    public TimeRulerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Minutes since mStartHour, scaled by mHourHeight; e.g. start 8, hour height 80, time 9:30
     * gives 90 minutes and 80*90/60 = 120 px. Times before the start hour give negative offsets,
     * and integer division drops fractions of a pixel.
     */
    public int getTimeVerticalOffset(long time) {
        Time t = new Time(confTimeZone.getID());
        t.set(time);
        
        // we need to offset the starting time
        int minutes = ((t.hour - mStartHour) * 60) + t.minute;
        return (mHourHeight * minutes)/60;
    }
    
    @Override
    protected synchronized void  onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // resolveSize keeps these desired sizes unless the parent's spec forces an exact or
        // smaller size.
        final int desiredWidth = mHeaderWidth;
        
        // we only need to draw the selected range
        final int desiredHeight = mHourHeight * (mEndHour - mStartHour);

        int width = resolveSize(desiredWidth, widthMeasureSpec);
        int height = resolveSize(desiredHeight, heightMeasureSpec);

        setMeasuredDimension(width, height);
    }
    
    @Override
    protected synchronized void onDraw(final Canvas canvas) {
        super.onDraw(canvas);

        final int hourHeight = mHourHeight;
        
        final Paint dividerPaint = mDividerPaint;
        dividerPaint.setColor(mDividerColor);
        dividerPaint.setStyle(Paint.Style.FILL);
        
        final Paint marginPaint = mMarginPaint;
        marginPaint.setColor(mMarginColor);
        marginPaint.setStyle(Paint.Style.FILL);
        
        final Paint labelPaint = mLabelPaint;
        labelPaint.setColor(mLabelColor);
        labelPaint.setTextSize(mLabelTextSize);
        labelPaint.setTypeface(Typeface.create((String) null, Typeface.ITALIC));
        labelPaint.setAntiAlias(true);
        final Paint.FontMetricsInt metrics = labelPaint.getFontMetricsInt();
        // Font ascent is negative, so its absolute value is the text height above the baseline;
        // half of it lowers the label so it sits centered on the divider line.
        final int labelHeight = Math.abs(metrics.ascent);
        final int labelOffset = labelHeight /2;
        final int right = getRight();
        
        int hours = mEndHour - mStartHour;

        // draw divider with labels
        for (int i = 0; i < hours; ++i) {
            final int y = hourHeight * i;
            final int nextY = hourHeight * (i + 1);
            // Divider along the top of each hour row, across the view's full width.
            canvas.drawLine(0, y, right, y, dividerPaint);
            // Margin strip behind the labels; presets with zero header width draw it with no
            // width.
            canvas.drawRect(0, y, mHeaderWidth, nextY, marginPaint);
            final int hour = mStartHour + i;
            
            final String label;
            // Converts the 24-hour value to a 12-hour label, e.g. 0 gives 12am, 12 gives 12pm and
            // 13 gives 1pm.
            if (hour == 0) {
                label = "12am";
            } else if (hour <= 11) {
                label = hour+"am";
            } else if (hour == 12) {
                label = "12pm";
            } else {
                label = (hour - 12) + "pm";
            }
            
            final float labelWidth = labelPaint.measureText(label);
            // Right-aligns each label so it ends mLabelPaddingLeft short of the header's right
            // edge.
            canvas.drawText(label, 0, label.length(),
                    mHeaderWidth - labelWidth - mLabelPaddingLeft,
                    y + labelOffset, labelPaint);

        }
    }
    
    /**
     * FluidBlocksLayout starts its block columns at this width and splits the remaining width
     * among them.
     */
    public int getHeaderWidth(){ 
    	return mHeaderWidth;
    }
}
