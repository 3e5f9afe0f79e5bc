/*
 * Saves and restores a SLAM session's map state as one JSON file, mapInfo.json, in a Restore
 * folder under the app's external files directory, using Gson's streaming reader and writer.
 * saveMapInfo splits point lists into parallel x and y arrays and widens numeric lists to doubles;
 * loadMapInfo reverses this and returns each piece in a SparseArray under the public key
 * constants. Loading deletes the file afterwards, so one save can be restored once. Both methods
 * print exceptions instead of throwing them.
 */
package com.teltario.robot.slamremote.json;

import android.app.Activity;
import android.content.Intent;
import android.graphics.PointF;
import android.net.Uri;
import android.util.Log;
import android.util.SparseArray;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;

public class MapInfoJsonStore {

    private final String logTag = "JsonConfig";

    /**
     * Keys under which loadMapInfo stores each restored value; callers look values up with these
     * and cast to the type put there.
     */
    public final int bitmapPathListKey = 1001;
    public final int bitmapNameListKey = 1002;
    public final int pathPointListKey = 1003;
    public final int scanPointListsKey = 1004;
    public final int subScanPointListKey = 1005;
    public final int degreeListKey = 1006;
    public final int sessionIdListKey = 1007;
    public final int submapIdListKey = 1008;
    public final int slamModeKey = 1009;
    public final int currentPageStateKey = 1010;

    /**
     * Supplies the external files directory for the file path and the application context for the
     * media scan broadcast.
     */
    private Activity activity;

    public MapInfoJsonStore(Activity act) {
        activity = act;
    }

    public void saveMapInfo(ArrayList<String> bitmapPathList, ArrayList<String> bitmapNameList, ArrayList<PointF> mPathPointList,
                            ArrayList<ArrayList<PointF>> mScanPointLists, ArrayList<PointF> mSubScanPointList, ArrayList<Float> degreeList,
                            ArrayList<Integer> sessionIdList, ArrayList<Integer> submapIdlist, int slamMode, int currentPageState) {
        File fileDir = new File((activity.getExternalFilesDir(null)).toString() + "/Restore/");
        if (!fileDir.exists()) {
            fileDir.mkdirs();
        }
        File jsonFile = new File(fileDir.getAbsolutePath(), "mapInfo.json");
        try {
            // createNewFile returns false when the file already exists, so an old snapshot is
            // deleted and the file recreated; a second false logs and ends the save with nothing
            // written.
            if (!jsonFile.createNewFile()){
                jsonFile.delete();
                if (!jsonFile.createNewFile()){
                    Log.e(logTag, "Json file create failed");
                    return;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
        FileOutputStream fos = null;
        JsonWriter writer = null;
        try {
            fos = new FileOutputStream(jsonFile);
            // loadMapInfo matches fields by name, so the order below can change, except that scan
            // list pairs must stay in ascending index order.
            writer = new JsonWriter(new OutputStreamWriter(fos, "UTF-8"));
            // write the map info object
            writer.beginObject();
            // write bitmap path list
            writer.name("BitmapPathList");
            writeStringList(writer, bitmapPathList);
            // write bitmap name list
            writer.name("BitmapNameList");
            writeStringList(writer, bitmapNameList);
            // write path list
            ArrayList<Double> pathPointList_x = new ArrayList<>();
            ArrayList<Double> pathPointList_y = new ArrayList<>();
            for (int i = 0 ; i < mPathPointList.size() ; i++) {
                pathPointList_x.add((double) mPathPointList.get(i).x);
                pathPointList_y.add((double) mPathPointList.get(i).y);
            }
            writer.name("PathList_x");
            writeDoubleList(writer, pathPointList_x);
            writer.name("PathList_y");
            writeDoubleList(writer, pathPointList_y);
            // write scan lists
            for (int i = 0 ; i < mScanPointLists.size() ; i++) {
                ArrayList<Double> tempListX = new ArrayList<>();
                ArrayList<Double> tempListY = new ArrayList<>();
                for(int j = 0 ; j < mScanPointLists.get(i).size() ; j++){
                    tempListX.add((double) mScanPointLists.get(i).get(j).x);
                    tempListY.add((double) mScanPointLists.get(i).get(j).y);
                }
                writer.name("scanPointListX_" + i);
                writeDoubleList(writer, tempListX);
                writer.name("scanPointListY_" + i);
                writeDoubleList(writer, tempListY);
            }
            //write submap scan list
            ArrayList<Double> subMapListX = new ArrayList<>();
            ArrayList<Double> subMapListY = new ArrayList<>();
            for(int i = 0 ; i < mSubScanPointList.size() ; i++){
                subMapListX.add((double) mSubScanPointList.get(i).x);
                subMapListY.add((double) mSubScanPointList.get(i).y);
            }
            writer.name("SubScanPointList_x");
            writeDoubleList(writer, subMapListX);
            writer.name("SubScanPointList_y");
            writeDoubleList(writer, subMapListY);

            //convert degreeList to double
            ArrayList<Double> degreeListDouble = new ArrayList<>();
            for(int i = 0 ; i < degreeList.size() ; i++){
                degreeListDouble.add((double) degreeList.get(i));
            }
            writer.name("DegreeList");
            writeDoubleList(writer, degreeListDouble);

            //write sessionId list
            ArrayList<Double> sessionIdListDouble = new ArrayList<>();
            for(int i = 0 ; i < sessionIdList.size() ; i++){
                sessionIdListDouble.add((double) sessionIdList.get(i));
            }
            writer.name("SessionIdList");
            writeDoubleList(writer, sessionIdListDouble);

            //write submapId list
            ArrayList<Double> submapIdListDouble = new ArrayList<>();
            for(int i = 0 ; i < submapIdlist.size() ; i++){
                submapIdListDouble.add((double) submapIdlist.get(i));
            }
            writer.name("SubmapIdList");
            writeDoubleList(writer, submapIdListDouble);
            //write slam mode
            writer.name("SLAM_Mode");
            writer.value(slamMode);
            //write current page state
            writer.name("CurrentPageState");
            writer.value(currentPageState);
            writer.endObject();
            // Closing before the broadcast makes sure the file is complete when the media scanner
            // is asked to index it.
            writer.close();
            activity.getApplicationContext().sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://" + jsonFile.getAbsolutePath())));
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (writer != null) {
                try {
                    writer.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (fos != null) {
                try {
                    fos.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Returns null when no saved file exists; otherwise the map holds whatever was read before any
     * parse error, plus the rebuilt point lists.
     */
    public SparseArray<Object> loadMapInfo() {
        File jsonFile = new File((activity.getExternalFilesDir(null)).toString() + "/Restore/mapInfo.json");
        if (!jsonFile.exists()) {
            Log.e(logTag, "File not found!");
            return null;
        }
        SparseArray<Object> readMapInfo = new SparseArray<Object>();
        ArrayList<Double> pathPointList_x = new ArrayList<>();
        ArrayList<Double> pathPointList_y = new ArrayList<>();
        ArrayList<Double> subMapPointList_x = new ArrayList<>();
        ArrayList<Double> subMapPointList_y = new ArrayList<>();
        // One inner list per scanPointListX_ or scanPointListY_ key, in the order those keys
        // appear in the file.
        ArrayList<ArrayList<Double>> scanPointList_x = new ArrayList<>();
        ArrayList<ArrayList<Double>> scanPointList_y = new ArrayList<>();
        FileInputStream fis = null;
        JsonReader reader = null;
        try {
            fis = new FileInputStream(jsonFile);
            reader = new JsonReader(new InputStreamReader(fis, "UTF-8"));
            reader.beginObject();
            while (reader.hasNext()) {
                String name = reader.nextName();
                if(name.equals("BitmapPathList")){
                    readMapInfo.put(bitmapPathListKey, readStringList(reader));
                }else if(name.equals("BitmapNameList")){
                    readMapInfo.put(bitmapNameListKey, readStringList(reader));
                }else if(name.equals("PathList_x")){
                    pathPointList_x = readDoubleList(reader);
                }else if(name.equals("PathList_y")){
                    pathPointList_y = readDoubleList(reader);
                }else if(name.contains("scanPointListX_")){
                    scanPointList_x.add(readDoubleList(reader));
                }else if(name.contains("scanPointListY_")){
                    scanPointList_y.add(readDoubleList(reader));
                }else if(name.equals("SubScanPointList_x")){
                    subMapPointList_x = readDoubleList(reader);
                }else if(name.equals("SubScanPointList_y")){
                    subMapPointList_y = readDoubleList(reader);
                }else if(name.equals("DegreeList")){
                    //read degreeList
                    ArrayList<Double> tempList = readDoubleList(reader);
                    // Degrees come back as Float values narrowed from the stored doubles.
                    ArrayList<Float> degreeList = new ArrayList<>();
                    for(int i = 0 ; i < tempList.size() ; i++){
                        degreeList.add((float)((double) tempList.get(i)));
                    }
                    readMapInfo.put(degreeListKey, degreeList);
                }else if(name.equals("SessionIdList")){
                    //read sessionId list
                    ArrayList<Double> tempList = readDoubleList(reader);
                    ArrayList<Integer> sessionIdList = new ArrayList<>();
                    for(int i = 0 ; i < tempList.size() ; i++){
                        sessionIdList.add((int) ((double) tempList.get(i)));
                    }
                    readMapInfo.put(sessionIdListKey, sessionIdList);
                }else if(name.equals("SubmapIdList")){
                    //read submapId list
                    ArrayList<Double> tempList = readDoubleList(reader);
                    ArrayList<Integer> submapIdList = new ArrayList<>();
                    for(int i = 0 ; i < tempList.size() ; i++){
                        submapIdList.add((int) ((double) tempList.get(i)));
                    }
                    readMapInfo.put(submapIdListKey, submapIdList);
                }else if(name.equals("SLAM_Mode")){
                    //read slam mode
                    readMapInfo.put(slamModeKey, reader.nextLong());
                }else if(name.equals("CurrentPageState")){
                    //read current page state
                    readMapInfo.put(currentPageStateKey, reader.nextLong());
                }else {
                    // Unrecognised keys are skipped so a file with extra fields still loads.
                    reader.skipValue();
                }
            }
            reader.endObject();
            reader.close();
            fis.close();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (fis != null) {
                try {
                    fis.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // Deleting in finally removes the file after success or failure alike, so a second
            // load with no new save returns null.
            jsonFile.delete();
        }
        ArrayList<PointF> pathPointList = new ArrayList<>();
        // Only indices present in both the x and y lists become points, so the shorter list decides
        // how many points are built.
        for(int i = 0 ; i < Math.min(pathPointList_x.size(), pathPointList_y.size()) ; i++){
            PointF temp = new PointF();
            temp.x = pathPointList_x.get(i).floatValue();
            temp.y = pathPointList_y.get(i).floatValue();
            pathPointList.add(temp);
        }
        // Point lists are always put, empty when their arrays were missing; bitmap, degree, id,
        // mode and page entries are simply absent when their key was not in the file.
        readMapInfo.put(pathPointListKey, pathPointList);

        ArrayList<PointF> subScanPointList = new ArrayList<>();
        for(int i = 0 ; i < Math.min(subMapPointList_x.size(), subMapPointList_y.size()) ; i++){
            PointF temp = new PointF();
            temp.x = subMapPointList_x.get(i).floatValue();
            temp.y = subMapPointList_y.get(i).floatValue();
            subScanPointList.add(temp);
        }
        readMapInfo.put(subScanPointListKey, subScanPointList);

        ArrayList<ArrayList<PointF>> scanPointList = new ArrayList<>();
        // Scan lists pair up the same way: X or Y lists without a partner are dropped, and within
        // a pair the shorter coordinate array sets the point count.
        for(int i = 0 ; i < Math.min(scanPointList_x.size(), scanPointList_y.size()) ; i++){
            ArrayList<PointF> tempList = new ArrayList<>();
            for(int j = 0 ; j < Math.min(scanPointList_x.get(i).size(), scanPointList_y.get(i).size()) ; j++){
                PointF temp = new PointF();
                temp.x = scanPointList_x.get(i).get(j).floatValue();
                temp.y = scanPointList_y.get(i).get(j).floatValue();
                tempList.add(temp);
            }
            scanPointList.add(tempList);
        }
        readMapInfo.put(scanPointListsKey, scanPointList);
        return readMapInfo;
    }

    /**
     * Writes each string as one array element, in list order.
     */
    protected void writeStringList(JsonWriter writer, ArrayList<String> list) throws IOException {
        writer.beginArray();
        for (int i = 0 ; i < list.size() ; i++) {
            writer.value(list.get(i));
        }
        writer.endArray();
    }

    /**
     * Reads an array whose elements must all be strings; any other token makes nextString throw,
     * which loadMapInfo catches.
     */
    protected ArrayList<String> readStringList(JsonReader reader) throws IOException {
        ArrayList<String> stringList = new ArrayList<>();
        reader.beginArray();
        while (reader.hasNext()) {
            stringList.add(reader.nextString());
        }
        reader.endArray();
        return stringList;
    }

    /**
     * Serves every numeric array in the file, including integer ids and float degrees once widened
     * by the caller.
     */
    protected void writeDoubleList(JsonWriter writer, ArrayList<Double> list) throws IOException {
        writer.beginArray();
        for (int i = 0 ; i < list.size() ; i++) {
            writer.value(list.get(i).doubleValue());
        }
        writer.endArray();
    }

    /**
     * Integer literals such as 7 come back as 7.0, so arrays of whole numbers load like any other
     * numeric array.
     */
    protected ArrayList<Double> readDoubleList(JsonReader reader) throws IOException {
        ArrayList<Double> doubleList = new ArrayList<>();
        reader.beginArray();
        while (reader.hasNext()) {
            doubleList.add(reader.nextDouble());
        }
        reader.endArray();
        return doubleList;
    }
}
