/*
 * Draws a live one-lead ECG strip as a gridded background bitmap with the trace drawn over it on
 * each onDraw. Call SetPixel first, then SetYRange, because the value span depends on the grid
 * count that SetHeight sets. Then call Draw_InitialAxis to build axisBmp, which onDraw uses.
 * AddData turns each value into a pixel height within the lead. SetDataState empties the list once
 * it holds a screen width of points, so the trace restarts at the left, and updatePic asks for a
 * redraw.
 */
package elrevan.Health365Mobile;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * 绘制坐标轴  用于单导实时心电图，DrawAxis_3的单道版本
 */
public class DrawAxis extends View {
    /**
     * One small grid is 5 px; spaceBetween reuses it as both the grid step and the margin around
     * the lead.
     */
    int PIX_NUM_PER_GRID = 5; // 每个小格有5个像素
    int GRID_NUM_PER_BIG = 5; // 每个大格有5个小格
    int BGRID_NUM_PER_LEAD = 6; // 大格个数，由SetHeight按高度确定
    int spaceBetween = PIX_NUM_PER_GRID;
    /**
     * Starts at 5 * 5 * 6 = 150 px until SetHeight recomputes it.
     */
    int nCH_height = PIX_NUM_PER_GRID * GRID_NUM_PER_BIG * BGRID_NUM_PER_LEAD; // 道的高度

    Bitmap axisBmp;
    Resources r = this.getContext().getResources();
    int height = 300;
    int width = 400;
    int y_dis = 20;
    int x_dis = 20;
    int v1_y, v1_h;
    float y1_max, y1_min;
    /**
     * One point per pixel column: 400 - 40 - 10 = 350 points at the start size.
     */
    int screen_XMax = width - x_dis * 2 - spaceBetween * 2; // 屏幕一次可绘制的点数
    List<Integer> pointDataY = new ArrayList<Integer>();

    public DrawAxis(Context context) {
        super(context);
    }

    public void SetPixel(int pWidth, int pHeight) {
        this.SetHeight(pHeight);
        this.SetWidth(pWidth);
    }

    // 道高取能放下的最多整数个大格，上下留出spaceBetween
    public void SetHeight(int pHeight) {
        // Example: height 300 gives a big grid of 25 px, (300 - 10) / 25 = 11 big grids, a lead
        // height of 275, y_dis = (300 - 285) / 2 = 7, so the lead starts at y 12.
        this.height = pHeight;
        int bigGrid = spaceBetween * GRID_NUM_PER_BIG;
        BGRID_NUM_PER_LEAD = Math.max(1, (height - spaceBetween * 2) / bigGrid);
        nCH_height = bigGrid * BGRID_NUM_PER_LEAD;
        y_dis = (height - (nCH_height + spaceBetween * 2)) / 2;
        v1_y = y_dis + spaceBetween;
        v1_h = nCH_height;
    }

    public void SetWidth(int pWidth) {
        this.width = pWidth;
        // x_dis stays at 20, so a width of 400 gives 350 drawable points.
        screen_XMax = width - x_dis * 2 - spaceBetween * 2;
    }

    // 每个大格0.5个单位
    public void SetYRange(float _y1_min, float perRange) {
        // The span is half a unit per big grid: 11 big grids and a minimum of -1 give a maximum of
        // 4.5.
        y1_min = _y1_min;
        y1_max = _y1_min + BGRID_NUM_PER_LEAD / 2.0f;
    }

    public void AddData(float pY) {
        // Stores the pixel height, not the raw value, so a later SetYRange does not rescale points
        // already held.
        pointDataY.add(getIntFromFloat(pY));
    }

    // 点数达到屏幕宽度时清空，从左侧重新绘制
    public void SetDataState() {
        // Points past screen_XMax are kept but not drawn until this clears the list.
        if (screen_XMax <= pointDataY.size()) {
            pointDataY.clear();
        }
    }

    public void Draw_InitialAxis() {
        // A new bitmap is made on each call, so call this again after a resize.
        axisBmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(axisBmp);
        Paint paint = new Paint();
        paint.setStrokeWidth(1);
        paint.setColor(Color.WHITE);
        canvas.drawRect(x_dis, y_dis, width - x_dis, height - y_dis, paint);

        int left = x_dis + spaceBetween;
        int right = width - x_dis - spaceBetween;
        paint.setColor(r.getColor(R.color.AxisColor1));
        // Small-grid lines every 5 px over the lead area; the second pass below redraws every
        // fifth line in the other color to mark the big grids.
        for (int x = left; x <= right; x += spaceBetween)
            canvas.drawLine(x, v1_y, x, v1_y + v1_h, paint);
        for (int y = v1_y; y <= v1_y + v1_h; y += spaceBetween)
            canvas.drawLine(left, y, right, y, paint);

        paint.setColor(r.getColor(R.color.AxisColor2));
        for (int x = left; x <= right; x += spaceBetween * GRID_NUM_PER_BIG)
            canvas.drawLine(x, v1_y, x, v1_y + v1_h, paint);
        for (int y = v1_y; y <= v1_y + v1_h; y += spaceBetween * GRID_NUM_PER_BIG)
            canvas.drawLine(left, y, right, y, paint);
    }

    @Override
    public void onDraw(Canvas canvas) {
        Bitmap bmp1 = Bitmap.createBitmap(axisBmp);
        Canvas canvasD = new Canvas(bmp1);
        Paint paint = new Paint();
        paint.setColor(r.getColor(R.color.DarkBlue));
        // Point loc sits one pixel right of point loc - 1, starting just inside the left margin.
        int xADD = x_dis + spaceBetween + 1;
        // Heights are measured up from the lead's lower edge because canvas y grows downward, so
        // height 0 lies on that edge.
        int yADD1 = v1_y + v1_h; // 基准y坐标
        // Each step draws the segment from point loc - 1 to point loc, at most screen_XMax
        // segments.
        for (int loc = 1; loc < pointDataY.size() && loc <= screen_XMax; loc++, xADD++)
            canvasD.drawLine(xADD - 1, yADD1 - pointDataY.get(loc - 1), xADD, yADD1 - pointDataY.get(loc), paint);
        canvas.drawBitmap(bmp1, 0, 0, null);
    }

    /**
     * 根据输入的点的y值，得出y值在道内的高度（0..nCH_height）
     */
    int getIntFromFloat(float pY) {
        // Linear map with rounding: a lead height of 275 over the range -1 to 4.5 maps 0.0 to 275
        // / 5.5 * 1 + 0.5 = 50.5, which becomes 50; values outside the range are clamped to 0 or
        // nCH_height.
        int iY = (int) (v1_h / (y1_max - y1_min) * (pY - y1_min) + 0.5);
        if (iY < 0)
            return 0;
        if (iY > nCH_height)
            return nCH_height;
        return iY;
    }

    public void updatePic() {
        invalidate();
    }
}
