/*
 * Renders three stacked strip-chart bands on a pre-drawn grid and traces interleaved samples
 * across them. SetPixel sizes the layout: SetHeight picks how many 25 px big grids fit per band
 * and places the bands, and SetWidth sets how many samples fit. SetYRange then fixes each band's
 * value span from that grid count, so it must follow SetHeight. Draw_InitialAxis paints the grid
 * into axisBmp, which onDraw needs before the view first draws. AddData scales each value to a
 * pixel height for band 1, 2 or 3 in turn and appends it to pointDataY; onDraw joins consecutive
 * samples of each band with one-pixel-wide segments and writes strValue at the top right.
 */
package elrevan.Health365Mobile;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * 绘制坐标轴  用于实时心电图
 *
 */
public class DrawAxis_3 extends View{
    int PIX_NUM_PER_GRID=5; // 每个小格有5个像素
    int GRID_NUM_PER_BIG=5; // 每个大格有5个小格
    int BGRID_NUM_PER_LEAD=6; // 每次绘制的大格个数

    String str_x="X";
    String str_y="Y";
    String strValue="";
    /**
     * Used both as the margin inside the frame and as the fine-grid spacing, so the two move
     * together.
     */
    int spaceBetween=PIX_NUM_PER_GRID; //y轴方向最上方的调节区域
    boolean outDeleData=false;
    /**
     * Starts at 150 px, six big grids of 25 px each; SetHeight shrinks it to fit the view.
     */
    int nCH_height=PIX_NUM_PER_GRID*GRID_NUM_PER_BIG*BGRID_NUM_PER_LEAD; //每道的高度

    Bitmap axisBmp;

    /**
     * Field initializers run after super(context) returns, so getContext already has a value here.
     */
    Resources r = this.getContext().getResources();
    int height=300;
    int width=400;
    int y_dis=20;
    int x_dis=20;
    int y_axis_dis,x_axis_dis;
    String timeBegin,timeEnd;
    int v1_y,v1_h,v3_y,v3_h,v5_y,v5_h;
    float y1_max,y1_min,y_max,y_min,y3_max,y3_min,y5_max,y5_min;
    /**
     * Three values per pixel column, one per band: at the default 400 px width, (400-40-10)*3 =
     * 1050.
     */
    int screen_XMax=(width-x_dis*2-spaceBetween*2)*3; // 屏幕一次可绘制的点数
    int data_Loc=0;
    List<Integer> pointDataY=new ArrayList<Integer>();
    
    public DrawAxis_3(Context context) {
        super(context);

        spaceBetween=PIX_NUM_PER_GRID;
    }

    public void SetPixel(int pWidth,int pHeight)
    {
        this.SetHeight(pHeight);
        this.SetWidth(pWidth);
    }

    public void SetHeight(int pHeight)
    {
        this.height=pHeight;
        // This drops one big grid per lead until three bands and four 5 px gaps fit, or one big
        // grid is left. At height 300: 470, then 395, then 320, then 245, which leaves 3 big
        // grids and 75 px per band.
        while(BGRID_NUM_PER_LEAD>1 && nCH_height*3+spaceBetween*4>height)
        {
            // 减小可绘制的格数
            if(BGRID_NUM_PER_LEAD>1)
                BGRID_NUM_PER_LEAD--;

            // Each big grid is 5 x 5 px, so every band shrinks in steps of 25 px.
            nCH_height=spaceBetween*GRID_NUM_PER_BIG*BGRID_NUM_PER_LEAD;
        }

        // Splits the leftover height evenly above and below: at height 300 with 75 px bands,
        // (300-245)/2 = 27, so v1_y = 32, v3_y = 112 and v5_y = 192.
        y_dis=(height-(nCH_height*3+spaceBetween*4))/2;
        v1_y=y_dis+spaceBetween;
        v1_h=nCH_height;

        v3_y=v1_y+nCH_height+spaceBetween;
        v3_h=nCH_height;
        v5_y=v3_y+nCH_height+spaceBetween;
        v5_h=nCH_height;
    }

    public void SetWidth(int pWidth)
    {
        this.width=pWidth;
        screen_XMax=(width-x_dis*2-spaceBetween*2)*3; // 屏幕一次可绘制的点数
    }

    public void SetStringAxis(String strX,String strY)
    {
        str_x=strX;
        str_y=strY;
    }

    public void SetYRange(float _y1_min,float perRange)
    {
        y1_min=_y1_min;
        // Each band spans half a unit per big grid: with 6 big grids and a minimum of -1.5 the top
        // is 1.5. Because it reads BGRID_NUM_PER_LEAD, calling it before SetHeight uses the
        // six-grid default.
        y1_max=_y1_min+BGRID_NUM_PER_LEAD/2.0f;
        y3_min=_y1_min;
        y3_max=_y1_min+BGRID_NUM_PER_LEAD/2.0f;
        y5_min=_y1_min;
        y5_max=_y1_min+BGRID_NUM_PER_LEAD/2.0f;
    }

    public void SetXRange(Date _timeBegin)
    {
        timeBegin=_timeBegin.toString();
    }

    /*
     * 只需要在acivity中调用此函数传入数据，就可以在画布上显示出来
     */
    public void AddData(float pY)
    {
        // The band is chosen from the list size before the add, so the scaling must happen before
        // the value is appended.
        int yLoc=getIntFromFloat(pY);

        pointDataY.add(yLoc);
    }

    public void ClearData()
    {
        pointDataY.clear();
    }

    public void DrawStrValue(String strBeats)
    {
        strValue=strBeats;
        invalidate();
    }

    /**
     * 判断数据是否超上限
     * 如果超过上限，就清空数据列表pointDataY
     */
    public void SetDataState() {
        // screen_XMax is a multiple of 3, so when this runs before each AddData the list empties
        // right after a full group, the next value lands in band 1 again and the trace restarts at
        // the left edge.
        if ((this.screen_XMax) <= pointDataY.size()) {
            pointDataY.clear();
        }
    }

    public int GetScreenMaxNum() {
        return screen_XMax;
    }

    public void Draw_InitialAxis()
    {
        int x_axis_right=width-x_dis;
        int y_axis_top=y_dis;
        int x,y;

        x_axis_dis=width-x_dis*2;
        y_axis_dis=height-y_dis*2;

        // Recomputed from the same width as in SetWidth, so both give the same sample capacity.
        screen_XMax=(x_axis_dis-spaceBetween*2)*3; // 屏幕一次可绘制的点数
        // The grid is painted once into this full-view bitmap and each frame is drawn on top of
        // it.
        axisBmp=Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas=new Canvas(axisBmp);
        Paint paint=new Paint();
        paint.setStyle(Paint.Style.FILL);

        paint.setStrokeWidth(1);
        paint.setColor(Color.WHITE);

        canvas.drawRect(x_dis, y_dis, width-x_dis, height-y_dis, paint);

        paint.setColor(Color.BLACK);
        canvas.drawLine(x_dis, height-y_dis, x_axis_right, height-y_dis, paint);
        canvas.drawLine(x_dis, y_axis_top, x_dis, height-y_dis, paint);

        canvas.drawLine(x_dis, y_axis_top, width-x_dis, y_axis_top, paint);
        canvas.drawLine(width-x_dis, y_axis_top, width-x_dis, height-y_dis, paint);

        paint.setColor(r.getColor(R.color.AxisColor1));
        // Fine lines every 5 px are drawn only inside the three bands, so the gaps between bands
        // stay blank.
        for(x=x_dis+spaceBetween;x<x_axis_right;x+=spaceBetween)
            canvas.drawLine(x, v1_y, x, v1_y+v1_h, paint);
        for(x=x_dis+spaceBetween;x<x_axis_right;x+=spaceBetween)
            canvas.drawLine(x, v3_y, x, v3_y+v3_h, paint);
        for(x=x_dis+spaceBetween;x<x_axis_right;x+=spaceBetween)
            canvas.drawLine(x, v5_y, x, v5_y+v5_h, paint);

        // y_dis-y_axis_top is zero, so the lines start at v1_y and run 5 px apart to the bottom of
        // the third band: 93 lines over 460 px with 6 big grids per lead.
        for(y=0;y<=(v5_y+v5_h-v1_y)/PIX_NUM_PER_GRID;y++)
            canvas.drawLine(x_dis+spaceBetween, v1_y+y_dis-y_axis_top+y*PIX_NUM_PER_GRID, x_axis_right-spaceBetween, v1_y+y_dis-y_axis_top
                    + y * PIX_NUM_PER_GRID, paint);

        // y1通道
        paint.setColor(r.getColor(R.color.AxisColor2));
        // Heavier lines every 25 px mark the big grids and land on top of the fine lines because
        // they are drawn after them.
        for(x=x_dis+spaceBetween;x<x_axis_right;x+=spaceBetween*GRID_NUM_PER_BIG)
            canvas.drawLine(x, v1_y, x, v1_y+v1_h, paint);
        for(y=v1_y;y<=v1_y+v1_h;y+=spaceBetween*GRID_NUM_PER_BIG)
            canvas.drawLine(x_dis+spaceBetween, y, x_axis_right-spaceBetween, y, paint);

        // y3通道
        for(x=x_dis+spaceBetween;x<x_axis_right;x+=spaceBetween*GRID_NUM_PER_BIG)
            canvas.drawLine(x, v3_y, x, v3_y+v3_h, paint);
        for(y=v3_y;y<=v3_y+v3_h;y+=spaceBetween*GRID_NUM_PER_BIG)
            canvas.drawLine(x_dis+spaceBetween, y, x_axis_right-spaceBetween, y, paint);

        // y5通道
        for(x=x_dis+spaceBetween;x<x_axis_right;x+=spaceBetween*GRID_NUM_PER_BIG)
            canvas.drawLine(x, v5_y, x, v5_y+v5_h, paint);
        for(y=v5_y;y<=v5_y+v5_h;y+=spaceBetween*GRID_NUM_PER_BIG)
            canvas.drawLine(x_dis+spaceBetween, y, x_axis_right-spaceBetween, y, paint);
    }

    /*
     * pointDataY中每三个点依次属于三道，每组点在画布上占一个x坐标（用变量xADD控制）
     */
    @Override
    public void onDraw(Canvas canvas)
    {
        // Trace and text go onto bmp1, built from the grid bitmap, and bmp1 is then drawn onto the
        // view at 0,0.
        Bitmap bmp1=Bitmap.createBitmap(axisBmp);
        Canvas canvasD=new Canvas(bmp1);
        Paint paint=new Paint();
        // One pixel right of the left grid line, so the first segment starts on that line; each
        // group of three samples moves it one pixel right.
        int xADD=x_dis+spaceBetween+1; // 初始x坐标
        int loc; // x坐标对应的pointDataY List中的位置
        // Sample heights are measured up from each band's bottom edge, so larger values draw
        // higher.
        int yADD1=v1_y+v1_h; //y1道的基准y坐标
        int yADD3=v3_y+v3_h; //y3道的基准y坐标
        int yADD5=v5_y+v5_h; //y5道的基准y坐标

        paint.setColor(r.getColor(R.color.DarkBlue));
        // loc marks the end of the current group: loc-6..loc-4 is the previous group and
        // loc-3..loc-1 the current one, so nothing is drawn until two full groups exist. With 9
        // values the loop runs for loc 6 and 9, giving two segments per band from x 25 to x 27 at
        // default margins.
        for(loc=6; loc<=pointDataY.size(); loc+=3) // 遍历pointDatay内数据
        {
            // Stops once the groups reach screen_XMax values, which keeps the trace inside the
            // frame width.
            if(loc>screen_XMax) // 数据放不下屏幕，结束
                break;

            if(pointDataY.get(loc-6)<=v1_h && pointDataY.get(loc-3)<=v1_h){ // y1道
                canvasD.drawLine(xADD - 1, yADD1 - pointDataY.get(loc - 6), xADD, yADD1 - pointDataY.get(loc - 3), paint);
            }

            if(pointDataY.get(loc-5)<=v3_h && pointDataY.get(loc-2)<=v3_h){ // y3道
                canvasD.drawLine(xADD - 1, yADD3 - pointDataY.get(loc - 5), xADD, yADD3 - pointDataY.get(loc - 2), paint);
            }

            if(pointDataY.get(loc-4)<=v5_h && pointDataY.get(loc-1)<=v5_h){ // y5道
                canvasD.drawLine(xADD - 1, yADD5 - pointDataY.get(loc - 4), xADD, yADD5 - pointDataY.get(loc - 1), paint);
            }

            xADD++;

        }

        paint.setColor(r.getColor(R.color.BlueViolet));
        paint.setStrokeWidth(2);
        paint.setTextSize(paint.getTextSize()+10);

        // DrawString right-aligns the text at the bitmap's right edge.
        DrawString(canvasD, paint, strValue, width, 2, true);
        canvas.drawBitmap(bmp1, 0, 0, null);
    }

    private void DrawString(Canvas canvas,Paint paint,String strContent,int xLoc,int yLoc,boolean isReverse)
    {
        Rect bounds=new Rect();

        // The stroke width is saved and restored around the text, but the text size set here stays
        // on the paint afterwards.
        float flWidth=paint.getStrokeWidth();
        paint.setStrokeWidth(1);
        paint.setTextSize(20); // 设置字号
        // The bounds height moves the baseline down so the tops of the glyphs sit near yLoc; with
        // isReverse the text ends at xLoc instead of starting there.
        paint.getTextBounds(strContent, 0, strContent.length(), bounds);
        int oW=bounds.width();
        int oH=bounds.height();

        if(isReverse)
            canvas.drawText(strContent, xLoc-oW, yLoc+oH, paint); // 反方向画字符，一般为右下角
        else
            canvas.drawText(strContent, xLoc, yLoc+oH, paint);

        paint.setStrokeWidth(flWidth);
    }

    /**
     * 根据输入的点的y值，得出y值在画布上显示时的坐标值
     */
    private int getIntFromFloat(float pY)
    {
        int iY;
        // 每三个点依次对应y1、y3、y5三道
        if(pointDataY.size()%3==0){
            // Linear map from the band's value span to its pixel height with +0.5 rounding: 75 px
            // over 0.5..2.0 maps 1.25 to 37.5 + 0.5, stored as 38.
            iY=(int)(v1_h/(y1_max-y1_min)*(pY-y1_min)+0.5);
        }else if(pointDataY.size()%3==1){
            iY=(int)(v3_h/(y3_max-y3_min)*(pY-y3_min)+0.5);
        }else if(pointDataY.size()%3==2){
            iY=(int)(v5_h/(y5_max-y5_min)*(pY-y5_min)+0.5);
        }else
            iY=0;

        // Clamped to 0..nCH_height, which equals each band's height, so a sample stays inside its
        // band.
        if(iY<0)
            return 0;
        if(iY>nCH_height)
            return nCH_height;
        return iY;
    }

    public void updatePic()
    {
        // Only schedules a redraw; onDraw then rebuilds the whole trace from pointDataY.
        invalidate();
    }
}
