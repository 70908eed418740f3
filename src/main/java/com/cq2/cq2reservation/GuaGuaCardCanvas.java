/*
 * Scratch-card view. A background bitmap with up to two centred lines of text sits under a grey
 * overlay bitmap, mNewBitmap. Touch strokes are drawn into the overlay with a paint that clears
 * pixels, and every lift of the finger starts a thread that counts cleared pixels. Once more than
 * half are cleared, isComplete makes onDraw stop drawing the overlay. onMeasure rescales the
 * background and rebuilds the overlay when the view size changes.
 */
package com.cq2.cq2reservation;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

public class GuaGuaCardCanvas extends View {
    //视图构建
    private Canvas mCanvas;
    private Path mPath;
    private Bitmap mNewBitmap;

    //设置画笔宽度、样式
    private Paint mPaint;
    /**
     * Paint for the text drawn beneath the overlay.
     */
    private Paint mBackPint = new Paint();

    // 背景图片
    private Bitmap mBgBitmap;

    private Rect mTextBound = new Rect();
    /**
     * Default text, shown until setText or setBitmap replaces it.
     */
    private String mText = "銘謝惠顧";
    private String mText2;

    private Context mContext;


    //判断是否刮完
    private boolean isComplete = false;

    //当前是否已经开始进行刮
    private boolean mStartedGuaGua;

    /**
     * Becomes true on the first down or move event. init resets it to false.
     */
    public boolean startedGuaGua() {
        return mStartedGuaGua;
    }

    public GuaGuaCardCanvas(Context context) {
        super(context);
        init(context);
    }

    public GuaGuaCardCanvas(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public GuaGuaCardCanvas(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    public GuaGuaCardCanvas(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context);
    }

    private void init(Context context) {

        //初始化画笔
        mPaint = new Paint();
        // With alpha 0 and DST_IN, the stroke multiplies the overlay's alpha by zero, so the
        // stroked pixels become fully transparent.
        mContext = context;
        //设置透明色
        mPaint.setAlpha(0);
        //设置画笔模式
        mPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
        //设置绘画样式为描边
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(50);
        //圆角样式
        mPaint.setStrokeJoin(Paint.Join.ROUND);
        //设置笔触为圆形
        mPaint.setStrokeCap(Paint.Cap.ROUND);

        // Nothing assigns mBgBitmap before init runs, so the prize_card resource is decoded here.
        // The grey overlay is sized to that image until onMeasure resizes it.
        if(mBgBitmap == null ) {
            mBgBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.prize_card);
        }
        //初始化bitmap
        mNewBitmap = Bitmap.createBitmap(mBgBitmap.getWidth(), mBgBitmap.getHeight(), Bitmap.Config.ARGB_8888);
        mCanvas = new Canvas(mNewBitmap);

        //设置画布颜色
        mCanvas.drawColor(Color.GRAY);
        //初始化绘画路径
        mPath = new Path();
        //当前是否已经开始进行刮
        mStartedGuaGua = false;

        setUpBackPaint();
    }

    /**
     * The bounds of mText are measured now because onDraw centres both text lines with them.
     */
    private void setUpBackPaint(){
        mBackPint.setStyle(Paint.Style.FILL);
        mBackPint.setTextScaleX(0.8f);

        Typeface font = Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD);
        mBackPint.setTypeface(font);

        // The getColor overload that takes a Theme exists from API 23. Older versions use the
        // single-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            mBackPint.setColor(getResources().getColor(R.color.LotteryTextColor, mContext.getTheme()));
        }
        else {
            mBackPint.setColor(getResources().getColor(R.color.LotteryTextColor));
        }

        mBackPint.setTextSize(80);
        mBackPint.getTextBounds(mText, 0, mText.length(), mTextBound);
    }

    //设置 要显示的 文字
    public void setText(final String text) {
        // Text longer than 8 characters is split into characters 0 to 7 and everything from index
        // 9 onward, so index 8 is on neither line. For example, "ABCDEFGHIJ" gives "ABCDEFGH" and
        // "J". Text size is reset only for short text, and the bounds always come from the first
        // line.
        mText = text;
        if(mText.length() > 8) {
            mText = text.substring(0, 8);
            mText2 = text.substring(9);
        } else {
            mText2 = null;
            mBackPint.setTextSize(80);
        }
        mBackPint.getTextBounds(mText, 0, mText.length(), mTextBound);
    }

    //测量时按视图宽高缩放背景并重建刮层
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // Uses the size just measured, so the first measure already scales the bitmaps.
        int width = getMeasuredWidth();
        int height = getMeasuredHeight();

        //防止界面尺寸为0
        // A measure that keeps the overlay's size keeps its scratches too.
        if (width == 0 || height == 0 || (width == mNewBitmap.getWidth() && height == mNewBitmap.getHeight()))
            return;
        //缩放图片到跟界面一样大，可自由调整
        mBgBitmap = Bitmap.createScaledBitmap(mBgBitmap, width, height, false);
        // A new size replaces the overlay with fresh grey, which discards earlier scratches.
        mNewBitmap = Bitmap.createBitmap(mBgBitmap.getWidth(), mBgBitmap.getHeight(), Bitmap.Config.ARGB_8888);
        // The canvas has to be rebound to the new overlay, because onTouchEvent draws strokes
        // through mCanvas.
        mCanvas = new Canvas(mNewBitmap);
        //设置画布颜色
        mCanvas.drawColor(Color.GRAY);
    }

    /**
     * 设置刮奖图片背景
     *
     * @param bitmap 背景图
     */
    void setBitmap(Bitmap bitmap) {
        // Giving an image removes both text lines. The bitmap is scaled to the overlay's size when
        // the overlay exists, and otherwise kept as given.
        mText = null;
        mText2 = null;
        if (mNewBitmap == null) {
            mBgBitmap = bitmap;
        } else {
            mBgBitmap = Bitmap.createScaledBitmap(bitmap, mNewBitmap.getWidth(), mNewBitmap.getHeight(), false);
            invalidate();
        }
    }

    //接受触摸事件，绘制刮奖路径
    @Override
    public boolean onTouchEvent(MotionEvent event) {

        // A down event resets the path so each stroke starts fresh. Later moves extend it. The
        // whole path is redrawn into the overlay after every event, and redrawing cleared pixels
        // leaves them cleared.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                //按下获取坐标
                mPath.reset();
                mPath.moveTo(event.getX(), event.getY());
                mStartedGuaGua = true;
                break;
            case MotionEvent.ACTION_MOVE:
                //移动获取坐标
                mPath.lineTo(event.getX(), event.getY());
                mStartedGuaGua = true;
                break;
            case MotionEvent.ACTION_UP:
                //抬起时开新线程计算刮除比例，防止阻塞UI
                new Thread(mRunnable).start();
                break;
            default:
                break;
        }
        //画出绘画路径
        mCanvas.drawPath(mPath, mPaint);
        //重绘，触发 onDraw()
        invalidate();
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Drawing order is background, then text, then overlay, so transparent overlay pixels
        // reveal what lies underneath.
        canvas.drawBitmap(mBgBitmap, 0, 0, null);
        //绘制背景文字标题
        if (mText != null) {
            // Both lines start at the x that centres the first line. Baselines sit at half height
            // plus half, then twice, the bound height. For example, height 400 and bound height 60
            // give baselines 230 and 320.
            canvas.drawText(mText, getWidth() / 2 - mTextBound.width() / 2, getHeight() / 2 + mTextBound.height() / 2, mBackPint);
        }
        if (mText2 != null) {
            canvas.drawText(mText2, getWidth() / 2 - mTextBound.width() / 2, getHeight() / 2 + mTextBound.height() * 2, mBackPint);
        }
        //绘制前景图
        if (!isComplete)//没有刮完
            canvas.drawBitmap(mNewBitmap, 0, 0, null);

    }

    /**
     * Counts cleared overlay pixels off the UI thread.
     */
    private Runnable mRunnable = new Runnable() {
        private int[] mPixels;

        @Override
        public void run() {
            // The view size is used as the bitmap size. After onMeasure, the overlay is scaled to
            // exactly the measured size.
            int w = getWidth();
            int h = getHeight();
            float wipeArea = 0;
            float totalArea = w * h;
            Bitmap bitmap = mNewBitmap;
            mPixels = new int[w * h];

            /**
             * 拿到所有的像素信息
             *
             * getPixels(int[] pixels, int offset, int stride, int x, int y, int width, int height)
             *
             * pixels 接受颜色信息的数组
             * offset 第一个写入的索引
             * stride pixels中的行间的条目数（必须大于等于位图的宽度，绝对值要小）
             * 前四个参数控制从像素到颜色的映射方式。对于子集区域中的像素（x，y）,颜色索引为：偏移 + （x - startX）+（y - startY）* stride
             * x 从位图里面读取的第一个像素坐标
             * y 从位图里面读取的第一个像素的Y坐标值
             * width 每一行读取的像素个数（必须大于0）
             * height 读取的行数（必须大于0）
             */

            bitmap.getPixels(mPixels, 0, w, 0, 0, w, h);

            //计算被擦除区域
            for (int i = 0; i < w; i++) {
                for (int j = 0; j < h; j++) {
                    int index = i + j * w;
                    // Only a fully zero ARGB value counts as wiped, which is what the alpha-0
                    // DST_IN stroke leaves behind.
                    if (mPixels[index] == 0) {
                        wipeArea++;
                    }
                }
            }

            //计算被擦除比例
            if (wipeArea > 0 && totalArea > 0) {
                // The percentage is truncated, so it must exceed 50. For example, 5100 of 10000
                // pixels gives 51 and completes, while 5099 gives 50 and does not.
                int percent = (int) (wipeArea * 100 / totalArea);
                Log.e("TAG", "" + percent);
                if (percent > 50) {//当刮除面积达到50%自动刮完
                    Log.e("TAG", "清除区域达到70%，下面自动清除");
                    //刮完了
                    isComplete = true;
                    // postInvalidate is used because this code runs off the UI thread.
                    postInvalidate();
                }
            }

        }
    };
}
