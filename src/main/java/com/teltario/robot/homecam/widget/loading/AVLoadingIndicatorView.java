/*
 * Custom View that draws an animated loading indicator and hands both the drawing and the
 * animation to an IndicatorDelegate. init reads the indicator type and color from XML, builds a
 * filled, anti-aliased Paint and picks the delegate; onDraw passes the canvas and that paint to
 * the delegate. The first onLayout sets laidOut and starts the delegate's animation. After that,
 * attaching to a window sends START, detaching sends CANCEL, and hiding or showing sends END or
 * START.
 */
package com.teltario.robot.homecam.widget.loading;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;

import com.teltario.robot.homecam.R;

/**
 * 加载框控件，具体的图形和动画由 {@link IndicatorDelegate} 实现
 */
public class AVLoadingIndicatorView extends View {
    //默认加载框
    public static final int DEFAULT = 0;

    int indicator; //加载框的类型编号
    int indicatorColor;//加载框的颜色
    /**
     * Set once, on the first layout. It gates the one-time startAnimation and the START sent on
     * later re-attachment, so the animation is first set up only after the view has a size.
     */
    private boolean laidOut;//是否已经放置
    Paint paint;//画笔
    IndicatorDelegate delegate;

    public AVLoadingIndicatorView(Context context) {
        super(context);
        init(null, 0);
    }

    public AVLoadingIndicatorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs, 0);
    }

    public AVLoadingIndicatorView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs, defStyle);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public AVLoadingIndicatorView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(attrs, defStyleAttr);
    }

    /**
     * 初始化
     */
    private void init(AttributeSet attrs, int defStyle) {
        // With attrs null, as from the one-argument constructor, the defaults below apply unless
        // the theme supplies values.
        TypedArray ta = getContext().obtainStyledAttributes(attrs, R.styleable.AVLoadingIndicatorView);
        indicator = ta.getInt(R.styleable.AVLoadingIndicatorView_indicator, DEFAULT);
        indicatorColor = ta.getColor(R.styleable.AVLoadingIndicatorView_indicator_color, Color.WHITE);
        // The values must be read before recycle, because the TypedArray must not be used after
        // it.
        ta.recycle();
        paint = new Paint();
        paint.setColor(indicatorColor);
        paint.setStyle(Paint.Style.FILL);
        paint.setAntiAlias(true);//消除锯齿

        setupDelegate();
    }

    private void setupDelegate() {
        // Only indicator type 0 (DEFAULT) creates a delegate here.
        if (indicator == DEFAULT) {
            delegate = new EightCircleIndicator();
        }

        delegate.setTarget(this);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(measureDimension(dpToPx(45), widthMeasureSpec),
                measureDimension(dpToPx(45), heightMeasureSpec));//设置控件宽高
    }

    /**
     * 指定宽高
     */
    private int measureDimension(int defaultSize, int measureSpec) {
        int result = defaultSize;

        int specMode = MeasureSpec.getMode(measureSpec);
        int specSize = MeasureSpec.getSize(measureSpec);

        if (specMode == MeasureSpec.EXACTLY) {
            result = specSize;
        } else if (specMode == MeasureSpec.AT_MOST) {
            result = Math.min(defaultSize, specSize);
        }

        return result;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        drawIndicator(canvas);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (!laidOut) {
            laidOut = true;
            startAnimation();
        }
    }

    @Override
    public void setVisibility(int v) {
        // Only a real change is acted on, so repeated calls with the same value don't resend START
        // or END.
        if (getVisibility() != v) {
            super.setVisibility(v);
            if (v == GONE || v == INVISIBLE) {
                delegate.setAnimationStatus(IndicatorDelegate.Action.END);
            } else {
                delegate.setAnimationStatus(IndicatorDelegate.Action.START);
            }
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        //把动画绑到View上
        if (laidOut) {//如果不是第一次显示
            delegate.setAnimationStatus(IndicatorDelegate.Action.START);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        //把动画与View分离
        delegate.setAnimationStatus(IndicatorDelegate.Action.CANCEL);
    }

    void drawIndicator(Canvas canvas) {
        delegate.draw(canvas, paint);
    }

    void startAnimation() {
        delegate.initAnimation();
    }

    /**
     * dp转px
     */
    private int dpToPx(int dp) {
        // The cast truncates: at density 1.5, 45dp gives 67.5, which becomes 67px.
        float k = getContext().getResources().getDisplayMetrics().density;
        return (int) (k * dp);
    }
}
