/*
 * Renders and tracks a 3x3 gesture-unlock pattern on a square custom view. Touch events mark nodes
 * as the finger crosses them and insert any skipped middle node automatically. On release, the
 * codes of the visited nodes, 1 to 9 in row order, go to GPCallback as a string. All drawing goes
 * to an offscreen bitmap built in sizeChanged, which onDraw copies to the screen, so draw relies
 * on the canvas and node images created there. clearWithState lets the caller colour the finished
 * pattern as wrong or correct, block touches for a delay, then reset.
 */
package com.garvira.sportal.sdk.gesture;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.CornerPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.garvira.PLog;
import com.garvira.comm.utils.SPViewUtil;

import java.util.ArrayList;
import java.util.List;

public class SPGestureWidget {

    /**
     * State values double as indexes into nodeImages: 0 empty, 1 pressed, 2 wrong, 3 correct.
     */
    public static final int STATE_WRONG = 2;
    public static final int STATE_CORRECT = 3;

    private static final int STATE_NORMAL = 0;
    private static final int STATE_CHECK = 1;

    private static int COLOR_WRONG = 0xFFF64949;
    private static int COLOR_RIGHT = 0xFF4DC244;
    private static int COLOR_PRESS = 0xFF1597E4;
    private static int COLOR_EMPTY = 0x80CCCCCC;
    private static int COLOR_LINE = 0x808ACBF1;

    /**
     * Inner view that hands touch, drawing and size changes to the widget; touches reach
     * processTouchEvent only while touchEnabled is set.
     */
    private class GPView extends View {

        public GPView(Context ctx) {
            super(ctx);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            return touchEnabled ? processTouchEvent(event) : super.onTouchEvent(event);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            paint(canvas);
        }

        @Override
        protected void onSizeChanged(int w, int h, int oldw, int oldh) {
            PLog.v("onSizeChanged %d,%d <- %d,%d", w, h, oldw, oldh);
            sizeChanged(w, h);
            super.onSizeChanged(w, h, oldw, oldh);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // Uses the smaller spec size for both sides, so the view is square; for example, 1080
            // by 1920 gives 1080 by 1080.
            int mction_width = MeasureSpec.getSize(widthMeasureSpec);
            int mction_height = MeasureSpec.getSize(heightMeasureSpec);
            int min = Math.min(mction_width, mction_height);
            setMeasuredDimension(min, min);
        }
    }

    /**
     * x and y are the cell's top-left corner, cx and cy its centre, and rect its touch area.
     */
    private class GPNode {
        public GPNode() {
            rect = new RectF();
        }

        public int code = 0;
        public int state = 0;//0: normal, 1: check, 2: wrong, 3: correct
        public float x = 0;
        public float y = 0;
        public float cx = 0;
        public float cy = 0;
        public RectF rect;

        /**
         * For x 100, y 200 and size 80, the centre is 140, 240 and rect spans 100,200 to 180,280.
         */
        public void setFrame(float x, float y, float size) {
            this.x = x;
            this.y = y;
            this.cx = (x + (size / 2));
            this.cy = (y + (size / 2));
            rect.set(x, y, x + size, y + size);
        }
    }

    private GPView mView;
    private Context mContext;
    private GPCallback callback;
    private boolean touchEnabled;
    /**
     * Finger position relative to the grid's top-left corner; an x of 0 means no trailing line is
     * drawn.
     */
    private PointF touchPoint;
    /**
     * Visited nodes in the order they were touched; this order defines both the code string and
     * the drawn path.
     */
    private List<GPNode> checkedNodes;
    private SparseArray<GPNode> acrossNodes;
    private GPNode[] matrix;
    private Bitmap[] nodeImages;
    private Bitmap surface;
    private Canvas canvas;
    private Paint paintLine;
    private float nodeWidth;
    private float nodeCenterWidth;
    private RectF rect;

    public SPGestureWidget(Context context, GPCallback callback) {
        this.mContext = context;
        this.callback = callback;
        this.mView = new GPView(context);
        touchEnabled = true;
        touchPoint = new PointF();
        paintLine = new Paint(Paint.DITHER_FLAG);
        paintLine.setStyle(Paint.Style.STROKE);
        paintLine.setStrokeWidth(20);
        paintLine.setAntiAlias(true);
        paintLine.setStrokeJoin(Paint.Join.ROUND);
        paintLine.setStrokeCap(Paint.Cap.ROUND);
        paintLine.setPathEffect(new CornerPathEffect(10));
        setLineColor(COLOR_LINE);
        rect = new RectF();

        nodeImages = new Bitmap[4];
        matrix = new GPNode[9];
        for (int k = 0; k < matrix.length; ++k) {
            matrix[k] = new GPNode();
            matrix[k].code = k + 1;
        }

        // Keys are the smaller code times ten plus the larger, for pairs whose straight line
        // passes through another node: 1 and 3 cross node 2, while 1 and 9, 3 and 7, 2 and 8, and
        // 4 and 6 all cross node 5.
        acrossNodes = new SparseArray<>();
        acrossNodes.put(13, matrix[1]);
        acrossNodes.put(17, matrix[3]);
        acrossNodes.put(39, matrix[5]);
        acrossNodes.put(79, matrix[7]);
        acrossNodes.put(19, matrix[4]);
        acrossNodes.put(37, matrix[4]);
        acrossNodes.put(28, matrix[4]);
        acrossNodes.put(46, matrix[4]);

        checkedNodes = new ArrayList<>();
    }

    public void setParentViewGroup(ViewGroup viewGroup) {
        // The -1 sizes fill the parent, and onMeasure then squares the view.
        FrameLayout.LayoutParams baseparam = new FrameLayout.LayoutParams(-1, -1, Gravity.CENTER);
        viewGroup.addView(mView, -1, baseparam);
        mView.setFocusable(true);
        mView.setFocusableInTouchMode(true);
    }

    /**
     * STATE_NORMAL or a delay under 1 ms clears at once and posts callback. Otherwise, STATE_WRONG
     * or STATE_CORRECT recolours the visited nodes and the line and blocks touches, and after the
     * delay the method recurses with STATE_NORMAL to reset and post callback. For example,
     * STATE_WRONG with 1000 shows red for a second.
     */
    public void clearWithState(final int state, long delay, Runnable callback) {
        if (state == STATE_NORMAL || delay < 1) {
            clear();
            if (callback != null) mView.post(callback);
        } else {
            if (state == STATE_WRONG || state == STATE_CORRECT) {
                touchEnabled = false;
                for (GPNode n : checkedNodes) {
                    n.state = state;
                }
                setLineColor(state == STATE_WRONG ? COLOR_WRONG : COLOR_RIGHT);
            }
            mView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    clearWithState(STATE_NORMAL, 0, callback);
                }
            }, delay);
        }
        // Both branches redraw, so the new colours or the cleared grid appear immediately.
        draw();
        mView.postInvalidate();
    }

    /**
     * Concatenates codes in visit order, for example 1, 4, 7, 8, 9 gives "14789"; the result is
     * empty when nothing was touched.
     */
    private String checkedCodes() {
        StringBuilder sb = new StringBuilder();
        for (GPNode n : checkedNodes) {
            sb.append(n.code);
        }
        return sb.toString();
    }

    private void sizeChanged(float w, float h) {
        // The surface is rebuilt only when the size differs from the current bitmap, and the old
        // bitmap is recycled first.
        if (surface == null || w != surface.getWidth() || h != surface.getHeight()) {
            if (surface != null) {
                surface.recycle();
            }
            surface = Bitmap.createBitmap((int) w, (int) h, Bitmap.Config.ARGB_8888);
            canvas = new Canvas();
            canvas.setBitmap(surface);

            // The margin is 12 dp in landscape; in portrait it is 36 dp when the screen's shorter
            // side exceeds 360 dp, otherwise 24 dp.
            float margin = SPViewUtil.isLandscape(mContext)
                    ? SPViewUtil.dp2px(mContext, 12) : (float) SPViewUtil.dp2px(mContext, Math.min(mContext.getResources().getDisplayMetrics().widthPixels, mContext.getResources().getDisplayMetrics().heightPixels) / mContext.getResources().getDisplayMetrics().density > 360 ? 36 : 24);
            int maxRect = (int) SPViewUtil.dp2px(mContext, 480);

            // The grid is the smaller inner side, capped at 480 dp. A cell is a quarter of the
            // grid and the centre dot a fifth of a cell; for example, 1080 px with a 96 px margin
            // gives 888, then nodeWidth 222 and nodeCenterWidth 44.4, if under the cap.
            float gestureRect = Math.min((w - margin - margin), (h - margin - margin));
            if (gestureRect > maxRect) gestureRect = maxRect;
            nodeWidth = gestureRect / 4;
            nodeCenterWidth = nodeWidth / 5.0f;
            paintLine.setStrokeWidth(nodeCenterWidth - 2);
            paintLine.setPathEffect(new CornerPathEffect(nodeCenterWidth / 2 - 1));

            rect.set((w - gestureRect) / 2, (h - gestureRect) / 2, (w - gestureRect) / 2 + gestureRect, (h - gestureRect) / 2 + gestureRect);
            // The offsets place cells at the left, middle and right; i % 3 picks the column and i
            // / 3 the row, so codes 1 to 3 form the top row. With 888 and 222 the offsets are 0,
            // 333 and 666.
            float[] arr = {0, (gestureRect - nodeWidth) / 2, gestureRect - nodeWidth};
            for (int i = 0; i < matrix.length; ++i) {
                matrix[i].setFrame(rect.left + arr[(i % 3)], rect.top + arr[(i / 3)], nodeWidth);
            }

            for (int k = 0; k < nodeImages.length; ++k) {
                if (nodeImages[k] != null) {
                    nodeImages[k].recycle();
                }
            }
            // The ring radius is half a cell and the dot radius is half the centre width plus 4
            // px; the images are stored in state order.
            float nodeRadius = 0.5f * nodeWidth;
            float nodeCenterRadius = 0.5f * nodeCenterWidth + 4;
            nodeImages[0] = makeNodeImage(COLOR_EMPTY, nodeRadius, nodeCenterRadius);
            nodeImages[1] = makeNodeImage(COLOR_PRESS, nodeRadius, nodeCenterRadius);
            nodeImages[2] = makeNodeImage(COLOR_WRONG, nodeRadius, nodeCenterRadius);
            nodeImages[3] = makeNodeImage(COLOR_RIGHT, nodeRadius, nodeCenterRadius);
            draw();
        }
    }

    private boolean processTouchEvent(MotionEvent event) {
        // DOWN resets the old pattern and starts a trace only inside the grid, while MOVE marks
        // any node under the finger. UP removes the trailing line and reports the codes, which may
        // be empty. Every event is consumed.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                clear();
                if (rect.contains(event.getX(), event.getY())) {
                    touchingAt(event.getX(), event.getY());
                }
                break;
            case MotionEvent.ACTION_MOVE:
                touchingAt(event.getX(), event.getY());
                break;
            case MotionEvent.ACTION_UP:
                touchPoint.set(0, 0);
                draw();
                mView.postInvalidate();
                if (callback != null) {
                    callback.OnGestureCode(checkedCodes(), this);
                }
                break;
        }
        return true;
    }

    private void touchingAt(float x, float y) {
        // Only the first node whose cell contains the point is checked, and the point is then
        // stored relative to the grid.
        for (int j = 0; j < matrix.length; ++j) {
            if (matrix[j].rect.contains(x, y)) {
                checkNode(matrix[j]);
                break;
            }
        }
        touchPoint.set(x - rect.left, y - rect.top);
        draw();
        mView.postInvalidate();
    }

    private void checkNode(GPNode node) {
        // A revisited node is ignored. Jumping over an unvisited middle node adds that node first;
        // for example, 1 then 3 gives key 13, node 2 is inserted, and the codes become "123".
        if (!checkedNodes.contains(node)) {
            if (!checkedNodes.isEmpty()) {
                GPNode last = checkedNodes.get(checkedNodes.size() - 1);
                int key = Math.min(node.code, last.code) * 10 + Math.max(node.code, last.code);
                GPNode inter = acrossNodes.get(key);
                if (inter != null && !checkedNodes.contains(inter)) {
                    inter.state = STATE_CHECK;
                    checkedNodes.add(inter);
                }
            }
            node.state = STATE_CHECK;
            checkedNodes.add(node);
        }
    }

    private void setLineColor(int color) {
        // Keeps the RGB part and forces alpha to 0x80, so the line is half transparent.
        paintLine.setColor((color & 0x00FFFFFF) | 0x80000000);
    }

    private void draw() {
        // Wipes the surface, draws each node image by state, then builds one path with a dot on
        // every visited node and a larger ring on the first.
        canvas.drawColor(0, PorterDuff.Mode.CLEAR);
        for (GPNode node : matrix) {
            canvas.drawBitmap(nodeImages[node.state], node.x, node.y, null);
        }

        if (!checkedNodes.isEmpty()) {
            Path path = new Path();
            for (GPNode n : checkedNodes) {
                path.addCircle(n.cx, n.cy, nodeCenterWidth * 0.5f, Path.Direction.CW);
            }

            path.addCircle(checkedNodes.get(0).cx, checkedNodes.get(0).cy, nodeCenterWidth * 0.8f, Path.Direction.CW);
            path.moveTo(checkedNodes.get(0).cx, checkedNodes.get(0).cy);
            // Connects the visited centres in order, then extends a segment to the finger while
            // touchPoint.x is positive.
            for (int i = 1; i < checkedNodes.size(); ++i) {
                path.lineTo(checkedNodes.get(i).cx, checkedNodes.get(i).cy);
            }
            if (touchPoint != null && touchPoint.x > 0) {
                path.lineTo(rect.left + touchPoint.x, rect.top + touchPoint.y);
            }

            canvas.drawPath(path, paintLine);
        }
    }

    private Bitmap makeNodeImage(int color, float outerRadius, float innerRadius) {
        // Each image covers one cell: a ring stroked 6 px wide and inset 3 px so it stays inside
        // the bitmap, plus a filled centre dot.
        float min = nodeWidth;
        Bitmap bitmap = Bitmap.createBitmap((int) min, (int) min, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas();
        canvas.setBitmap(bitmap);
        Paint paint = new Paint(Paint.DITHER_FLAG);
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(6);
        paint.setColor(color);
        canvas.drawCircle(outerRadius, outerRadius, outerRadius - 3, paint);
        paint.setStyle(Paint.Style.FILL);
        canvas.drawCircle(outerRadius, outerRadius, innerRadius, paint);
        return bitmap;
    }

    /**
     * Before the first sizeChanged there is no surface, so nothing is drawn and false is returned.
     */
    private boolean paint(Canvas canvas) {
        if (surface != null) {
            canvas.drawBitmap(surface, 0, 0, null);
            return true;
        }
        return false;
    }

    /**
     * Re-enables touch and restores the line colour but does not redraw; callers call draw
     * themselves.
     */
    private void clear() {
        touchEnabled = true;
        setLineColor(COLOR_LINE);
        checkedNodes.clear();
        for (int j = 0; j < matrix.length; ++j) {
            matrix[j].state = 0;
        }
    }

    /**
     * Called on every finger lift with the visited codes and the widget, so the receiver can call
     * clearWithState.
     */
    public interface GPCallback {
        void OnGestureCode(String code, SPGestureWidget widget);
    }
}
