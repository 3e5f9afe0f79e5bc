/*
 * Draws three fixed room outlines, written as WKT LINESTRING text in map units, as filled green
 * shapes with red names. They are scaled to fit the view and centered in it, with map y pointing
 * up. The constructor parses the strings into vertex lists, onLayout records the view size, and
 * each onDraw recomputes scale and offsets, rebuilds the scaled paths and refills roomBounds with
 * one box per room. A touch-down is mapped back into path space by realToMap and tested against
 * those boxes, so hits use the geometry of the most recent draw.
 */
package com.teltario.robot.homecam.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Region;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;

public class MapView extends View {
    private static final String TAG = "MapView";

    public MapView(Context context) {
        super(context);
        pathPaint.setColor(Color.GREEN);
        pathPaint.setStrokeWidth(8);
        pathPaint.setStyle(Paint.Style.FILL);
        textPaint.setColor(Color.RED);
        textPaint.setTextSize(30);
        parseWktToVertices(livingRoomWkt, livingRoomVertices);
        parseWktToVertices(kitchenWkt, kitchenVertices);
        parseWktToVertices(dressingRoomWkt, dressingRoomVertices);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        Log.i(TAG, "l = " + left + ", t = " + top + ", r = " + right + ", b = " + bottom);
        // The arguments are relative to the parent, so these hold the view's own width and height;
        // both stay 0 until the first layout.
        viewRight = right - left;
        viewBottom = bottom - top;
    }


    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        Log.i(TAG, "onDraw");

        getUnit();
        updateTranslate();

        canvas.save();// 保存
        canvas.translate(mTranslateX, originY());

        // After the translate and the flip, a path point (px, py) lands on screen at (mTranslateX
        // + px, originY - py). With scale 9, mTranslateX 18 and originY 1425, map vertex (65, 61)
        // becomes path point (585, 549) and then screen point (603, 876).
        canvas.scale(1, -1);// 转换成镜像后的xy坐标，即(x, y)变换为(x, -y)

        // Paths are rebuilt every frame in scaled units from the vertex lists; each WKT ring
        // repeats its first point, so the outline returns to where it started.
        livingRoomPath = new Path();
        for (int i = 0; i < livingRoomVertices.size(); i++) {
            if (i == 0) {
                livingRoomPath.moveTo(scaleCoord(livingRoomVertices.get(i).x), scaleCoord(livingRoomVertices.get(i).y));
            } else {
                livingRoomPath.lineTo(scaleCoord(livingRoomVertices.get(i).x), scaleCoord(livingRoomVertices.get(i).y));
            }
        }
        canvas.drawPath(livingRoomPath,pathPaint);

        kitchenPath = new Path();
        for (int i = 0; i < kitchenVertices.size(); i++) {
            if (i == 0) {
                kitchenPath.moveTo(scaleCoord(kitchenVertices.get(i).x), scaleCoord(kitchenVertices.get(i).y));
            } else {
                kitchenPath.lineTo(scaleCoord(kitchenVertices.get(i).x), scaleCoord(kitchenVertices.get(i).y));
            }
        }
        canvas.drawPath(kitchenPath, pathPaint);

        dressingRoomPath = new Path();
        for (int i = 0; i < dressingRoomVertices.size(); i++) {
            if (i == 0) {
                dressingRoomPath.moveTo(scaleCoord(dressingRoomVertices.get(i).x), scaleCoord(dressingRoomVertices.get(i).y));
            } else {
                dressingRoomPath.lineTo(scaleCoord(dressingRoomVertices.get(i).x), scaleCoord(dressingRoomVertices.get(i).y));
            }
        }
        canvas.drawPath(dressingRoomPath, pathPaint);
        canvas.restore();// 恢复
        // Cleared here so the three getPathCenter calls below leave exactly one box per room, in
        // the order living room, kitchen, dressing room, for checkTouchRoom to read.
        roomBounds.clear();

        // Labels are drawn after restore, in plain screen coordinates, so the text is not
        // mirrored; each center is taken in path space and then converted with mapToReal.
        int[] livingRoomCenter = getPathCenter(livingRoomPath);
        float[] livingRoomPoint = mapToReal(livingRoomCenter[0],livingRoomCenter[1]);
        canvas.drawText("Living Room", livingRoomPoint[0],livingRoomPoint[1], textPaint);

        int[] kitchenRoomCenter = getPathCenter(kitchenPath);
        float[] kitchenRoomPoint = mapToReal(kitchenRoomCenter[0],kitchenRoomCenter[1]);
        canvas.drawText("Kitchen", kitchenRoomPoint[0],kitchenRoomPoint[1], textPaint);

        int[] dressingRoomCenter = getPathCenter(dressingRoomPath);
        float[] dressingRoomPoint = mapToReal(dressingRoomCenter[0],dressingRoomCenter[1]);
        canvas.drawText("Dressing Room", dressingRoomPoint[0],dressingRoomPoint[1], textPaint);


    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getAction();
        float touchX = event.getX();
        float touchY = event.getY();
        // Masking drops the pointer index bits. Only the first finger going down is checked, and
        // returning true keeps the rest of the gesture coming to this view.
        switch (action & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN://按下
                Log.i(TAG, "X = " + touchX);
                Log.i(TAG, "Y = " + touchY);
                checkTouchRoom(touchX, touchY);

                break;
        }
        return true;
    }

    private float getUnit() {
        // Both divisions are int by int, so each unit is truncated before the smaller one is kept.
        // A 1080 x 1500 view gives 1500/150 = 10 and 1080/116 = 9, so scale is 9. A view under 116
        // px wide or 150 px high gives 0, which collapses the drawing to one point.
        float unitHeight = viewBottom / mapHeight;
        float unitWidth = viewRight / mapWidth;
        if (unitHeight <= unitWidth) {
            scale = unitHeight;
        } else {
            scale = unitWidth;
        }
        return scale;
    }

    public final int mapWidth = 116, mapHeight = 150;

    public float scaleCoord(int x) {
        return x * scale;
    }

    private float scale = 0f;
    ArrayList<Point> livingRoomVertices = new ArrayList<Point>();

    /**
     * The screen y of map y 0: the view bottom minus half the vertical slack.
     */
    private float originY() {
        return viewBottom - (viewBottom - mapHeight * scale) / 2;
    }

    public void updateTranslate() {
        // mTranslateX is always set; mTranslateY only when the vertical slack is larger.
        // For a 1080 x 1500 view at scale 9, the slack is 36 horizontally and 150 vertically, so
        // mTranslateX is 18 and mTranslateY is 75.
        mTranslateX = (int) (viewRight - mapWidth * scale) / 2;
        if ((viewRight - mapWidth * scale) > (viewBottom - mapHeight * scale)) {
            Log.i(TAG, "mTranslateX = " + mTranslateX);
        } else {
            mTranslateY = (int) (viewBottom - mapHeight * scale) / 2;
            Log.i(TAG, "mTranslateY = " + mTranslateY);
        }
    }


    /**
     * Maps a path point to screen: x + mTranslateX, viewBottom - half the vertical slack - y. For
     * example, (50, 100) with mTranslateX 18, viewBottom 1500 and scale 9 gives (68, 1325).
     */
    private float[] mapToReal(float x, float y){
        Log.i(TAG, "mapToReal, x = " + x + ", y = " + y);
        Matrix matrix = new Matrix();
        matrix.postTranslate(mTranslateX, -originY());
        matrix.postScale(1,-1);
        float[]  points = {x, y};
        matrix.mapPoints(points);
        Log.i(TAG, "mapToReal, new Points x = " + points[0] + ", y = " + points[1]);
        return points;
    }
    /**
     * Maps a screen point back to path space: x - mTranslateX, viewBottom - half the vertical
     * slack - y.
     */
    private float[] realToMap(float x , float y){
        Matrix matrix = new Matrix();
        // Inverse of mapToReal: with mTranslateX 18 and originY 1425, screen (603, 876) gives path
        // point (585, 549).
        matrix.postTranslate(-mTranslateX, -originY());
        matrix.postScale(1,-1);
        float[] points = {x, y};
        matrix.mapPoints(points);
        Log.i(TAG, "realToMap, new Points x = " + points[0] + ", y = " + points[1]);
        return points;
    }

    private int mTranslateX = 0;
    private int mTranslateY = 0;
    /**
     * Each ring's last vertex equals its first; the coordinates are map units, in the exact format
     * parseWktToVertices expects.
     */
    private String livingRoomWkt = "LINESTRING (65 61, 110 59, 110 6, 66 8, 65 61)";
    private String kitchenWkt = "LINESTRING (62 79, 53 73, 14 75, 6 117, 22 127, 56 124, 64 105, 62 79)";
    private String dressingRoomWkt = "LINESTRING (22 43, 20 22, 9 20, 11 57, 22 53, 22 43)";


    Path livingRoomPath;
    Path kitchenPath;
    Path dressingRoomPath;

    Paint pathPaint = new Paint();
    Paint textPaint = new Paint();

    public int viewRight;
    public int viewBottom;

    private void parseWktToVertices(String wkt, ArrayList<Point> vertices) {
        Log.i(TAG, "transWKTtoVertices");
        // Drops everything before '(', leaving for example "(65 61, 110 59, ...)". Each loop pass
        // reads x up to the first space (skipping a leading '('), reads y up to the next comma,
        // then skips the comma and one space.
        String pointString = wkt.substring(wkt.indexOf("("));
        while (pointString.indexOf(',') != -1) {
            int indexOfSpace = pointString.indexOf(' ');
            String x = null;
            if (pointString.indexOf('(') == 0) {
                x = pointString.substring(1, indexOfSpace);
            } else {
                x = pointString.substring(0, indexOfSpace);
            }
            String y = pointString.substring(indexOfSpace + 1, pointString.indexOf(','));
            int xInt = Integer.valueOf(x);
            int yInt = Integer.valueOf(y);
            vertices.add(new Point(xInt, yInt));
            // The +2 assumes exactly one space after each comma; other spacing or non-integer
            // values make Integer.valueOf throw NumberFormatException.
            pointString = pointString.substring(pointString.indexOf(',') + 2);
        }
        // The last pair has no comma after it, so y ends at ')'; for the living room string this
        // adds (65, 61) as the fifth vertex.
        int indexOfSpace = pointString.indexOf(' ');
        String x = pointString.substring(0, indexOfSpace);
        String y = pointString.substring(indexOfSpace + 1, pointString.indexOf(')'));
        int xInt = Integer.valueOf(x);
        int yInt = Integer.valueOf(y);
        vertices.add(new Point(xInt, yInt));
        Log.i(TAG, "list = " + vertices.toString());
    }

    private int[] getPathCenter(Path path){
        Region region = new Region();
        // The clip region is the view size in path units. Because scale is the smaller of the two
        // fits, every room path lies inside it, and the box center comes out in unflipped path
        // space.
        region.setPath(path, new Region(0, 0, viewRight, viewBottom));
        Rect rect =  region.getBounds();
        roomBounds.add(rect);
        int[] center = {rect.centerX(), rect.centerY()};
        Log.i(TAG, "getPathRegion centerX = " + rect.centerX());
        Log.i(TAG, "getPathRegion centerY = " + rect.centerY());
        return center;
    }

    ArrayList<Rect> roomBounds = new ArrayList<Rect>();
    ArrayList<Point> kitchenVertices = new ArrayList<Point>();
    ArrayList<Point> dressingRoomVertices = new ArrayList<Point>();


    private void checkTouchRoom(float x, float y){
        float[] touchMap = realToMap(x,y);
        Log.i(TAG, "checkTouchRoom, touchMap.x = " + touchMap[0]);
        Log.i(TAG, "checkTouchRoom, touchMap.y = " + touchMap[1]);
        for(int i = 0; i < roomBounds.size(); i++){
            // The boxes are axis-aligned bounds, not the polygons, so a touch inside a room's box
            // but outside its outline also matches; a hit is only logged.
            if(roomBounds.get(i).contains((int)touchMap[0], (int)touchMap[1])){
                Log.i(TAG, "Touch room!!!!!!!!");
            }
        }
    }
}
