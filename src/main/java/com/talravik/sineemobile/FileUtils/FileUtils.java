/*
 * Stores and reloads app data as XML files in per-category folders of the app's internal files
 * directory. The string constants name those folders, and getFile and getFileOutputStream resolve
 * a file inside one, creating the folder if needed. The save methods write a FunCodes or ScopeData
 * document to a stream the caller opened. parseXML and readXmlToScopeData read the same tag
 * layouts back, and getAllFiles and getAllFilesName list what a folder holds, including
 * subfolders.
 */
package com.talravik.sineemobile.FileUtils;

import android.app.Activity;
import android.util.Xml;

import com.talravik.sineemobile.Scope.ScopeData;
import com.talravik.sineemobile.Utils.Funvar;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;
import org.xmlpull.v1.XmlSerializer;

public class FileUtils {
    /**
     * Folder names passed as fileSaveName; each becomes a subdirectory of the internal files
     * directory.
     */
    public static final String MotorParameters="MotorParameters";
    public static final String AllMotorParameters="AllMotorParameters";
    public static final String AttentionFunCodes ="AttentionFunCodes";
    public static final String ScopeData="ScopeData";
    public ArrayList<File> getAllFiles(Activity context,String fileSaveName){
        String filedir = context.getFilesDir().getAbsolutePath();//get the path that can be written
        String XmlSavePath=filedir+"/"+fileSaveName;
        File MotorParametersDir=new File(XmlSavePath);
        // Creating the folder first means a first-time listing finds an existing empty directory,
        // so getFiles walks an empty array.
        if(!MotorParametersDir.exists()){
            MotorParametersDir.mkdirs();
        }
        ArrayList<File> allfiles= new ArrayList<File>();
        getFiles(allfiles,XmlSavePath);
        return allfiles;
    }
    public ArrayList<String> getAllFilesName(Activity context,String fileSaveName){
        ArrayList<File> allfiles=getAllFiles(context,fileSaveName);
        ArrayList<String> allfilesname = new ArrayList<String>();
        if(!allfiles.isEmpty()){
            for (File file : allfiles) {
                String filename=file.getName();
                allfilesname.add(filename);
            }
        }
        return  allfilesname;
    }
    /**
     * 递归收集目录下的所有文件，跳过 .thumnail 目录
     * */
    public void getFiles(ArrayList<File> files, String path){
        // Files are added depth-first in listFiles order at each level; directories are walked
        // rather than added.
        File file = new File(path);
        File[] fils= file.listFiles();
        for (File file2 : fils) {
            if(file2.isFile()){
                files.add(file2);
            }else{
                // The test is a substring match on the full path, so a directory whose name merely
                // contains that text is also skipped.
                if(file2.getAbsolutePath().contains(".thumnail")){
                }else{
                    getFiles(files,file2.getAbsolutePath());
                }
            }
        }
    }

    public File getFile(Activity context, String fileSaveName, String filenameTemp){
        String filename ;
        String filedir = context.getFilesDir().getAbsolutePath();//get the path that can be written
        String XmlSavePath=filedir+"/"+fileSaveName;
        File dir=new File(XmlSavePath);
        if(!dir.exists()){
            dir.mkdirs();
        }
        filename = filenameTemp;
        // Only the folder is created here; the returned File itself may not exist yet.
        File file = new File(dir.getAbsoluteFile()+"/"+filename);
        return file;
    }
    public FileOutputStream getFileOutputStream(Activity context,String ParametersSaveName,String filename) throws FileNotFoundException  {
        File file = getFile(context,ParametersSaveName,filename);
        // Opening the stream creates the file or truncates an existing one, so saving under an
        // existing name replaces its contents.
        FileOutputStream fos  =new  FileOutputStream(file);
        return  fos;

    }

    public void saveFunCodesValue(FileOutputStream fileOutputStream, ArrayList<Funvar.FuncodeState> FuncodeStates) throws IOException{
        XmlSerializer serializer = Xml.newSerializer();
        // The stream is only written to here and is left open for the caller.
        serializer.setOutput(fileOutputStream, "utf_8");
        serializer.startDocument("utf-8", true);
        serializer.startTag(null, "FunCodes");
        // Each FuncodeState becomes one funcode element with funcHigh, funcLow and ActualValue
        // children. ActualValue goes through String.valueOf, so 12.5f is written as "12.5" and
        // parses back to the same float.
        for (Funvar.FuncodeState funcode: FuncodeStates ) {
            serializer.startTag(null, "funcode");
            serializer.startTag(null, "funcHigh");
            serializer.text(funcode.funcHigh);
            serializer.endTag(null, "funcHigh");

            serializer.startTag(null, "funcLow");
            serializer.text(funcode.funcLow);
            serializer.endTag(null, "funcLow");

            serializer.startTag(null, "ActualValue");
            serializer.text(String.valueOf(funcode.ActualValue));
            serializer.endTag(null, "ActualValue");

            serializer.endTag(null, "funcode");
        }
        serializer.endTag(null, "FunCodes");
        // endDocument closes any still-open tags and flushes the serializer output into the
        // stream.
        serializer.endDocument();
    }

    public ArrayList<Funvar.FuncodeState> parseXML(File file) throws Exception {
        ArrayList<Funvar.FuncodeState> mtParameters = null;
        Funvar.FuncodeState mtParameter =null;
        // The stream is opened before the try, so a missing file throws FileNotFoundException to
        // the caller. After that, the finally block closes it on every exit, including the early
        // null returns.
        FileInputStream fileinputstream = new FileInputStream(file.getAbsolutePath());
        try {
        //1.获取XmlPullParserFactory工厂类的对象
        XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
        //2.通过工厂类获取解析器类
        XmlPullParser parser = factory.newPullParser();
        //3.指定解析流
        parser.setInput(fileinputstream, "utf-8");
        //4.获取当前的事件类型
        int type = parser.getEventType();
        while (type != XmlPullParser.END_DOCUMENT) { //文档的结束符
            switch (type) {
                case XmlPullParser.START_TAG://开始标签

                    // The list exists only after a FunCodes start tag. Without that root the
                    // method returns null, either at the first closing funcode or at the end of
                    // the document.
                    if ("FunCodes".equals(parser.getName())) {
                        mtParameters = new ArrayList<Funvar.FuncodeState>();
                    } else if ("funcode".equals(parser.getName())) {
                        // A new record starts at each funcode tag, and its child tags fill it in.
                        // It joins the list only when the matching end tag arrives.
                        mtParameter = new Funvar.FuncodeState();
                    } else if ("funcHigh".equals(parser.getName())) {
                        // nextText reads the element's text and leaves the parser on its end tag,
                        // which the next() at the bottom of the loop then steps past.
                        mtParameter.funcHigh= parser.nextText();
                    }else if ("funcLow".equals(parser.getName())) {
                        mtParameter.funcLow= parser.nextText();
                    }
                    else if ("ActualValue".equals(parser.getName())) {
                        try{
                            // An unparsable ActualValue makes the whole load return null rather
                            // than skipping that entry.
                            float ActualValue= Float.parseFloat(parser.nextText());
                            mtParameter.ActualValue= ActualValue;
                        }catch (Exception e) {
                           return null;
                        }
                    }
                    break;

                case XmlPullParser.END_TAG:
                    if ("funcode".equals(parser.getName())) {
                        if(mtParameters==null){
                            return null;
                        }else{
                            mtParameters.add(mtParameter);
                        }
                    }
                    break;
            }
            type = parser.next();
        }
        return mtParameters;
        } finally {
            fileinputstream.close();
        }
    }

    public ScopeData.ChannelValues readXmlToScopeData(File file) throws Exception {
        ScopeData.ChannelValues scopeData = null;
        FileInputStream fileinputstream = new FileInputStream(file.getAbsolutePath());
        try {
        //1.获取XmlPullParserFactory工厂类的对象
        XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
        //2.通过工厂类获取解析器类
        XmlPullParser parser = factory.newPullParser();
        //3.指定解析流
        parser.setInput(fileinputstream, "utf-8");
        //4.获取当前的事件类型
        int type = parser.getEventType();
        while (type != XmlPullParser.END_DOCUMENT) { //文档的结束符
            switch (type) {
                case XmlPullParser.START_TAG://开始标签

                    // Channel tags seen before the ScopeData start tag are ignored, because
                    // scopeData is still null then. Without that tag the method returns null.
                    if ("ScopeData".equals(parser.getName())) {
                        scopeData = new ScopeData.ChannelValues();
                    } else  if ("ChannelChoice1".equals(parser.getName())) {
                        if(scopeData!=null){
                            // Unlike parseXML, a bad number here is not caught. The
                            // NumberFormatException propagates to the caller after the finally
                            // block closes the stream.
                            int ChannelChoice_1= Integer.parseInt(parser.nextText());
                            scopeData.ChannelChoice_1= ChannelChoice_1;
                        }
                    } else if ("ChannelChoice2".equals(parser.getName())) {
                        if(scopeData!=null){
                            int ChannelChoice_2= Integer.parseInt(parser.nextText());
                            scopeData.ChannelChoice_2= ChannelChoice_2;
                        }
                    }else if ("Channel1".equals(parser.getName())) {
                        if(scopeData!=null) {
                            float Channel1 = Float.parseFloat(parser.nextText());
                            // Samples are appended in document order, so each channel list comes
                            // back in the order saveScopeDataToXml wrote it.
                            scopeData.ChannelValue_1.add(Channel1);
                        }
                    }else if ("Channel2".equals(parser.getName())) {
                        if(scopeData!=null){
                            float Channel2 = Float.parseFloat(parser.nextText());
                            scopeData.ChannelValue_2.add(Channel2);
                        }
                    }
                    break;
            }
            type = parser.next();
        }
        return scopeData;
        } finally {
            fileinputstream.close();
        }
    }

    /**
     * Null, missing files and directories give false. True only means delete() was called on an
     * existing non-directory, because its own boolean result is not checked.
     */
    public boolean  deleteFile(File file){
        if(file!=null){
            if(file.exists()){
                if(!file.isDirectory()){
                    file.delete();
                    return  true;
                }
            }
        }
       return false;
    }
    public void   saveScopeDataToXml(FileOutputStream fileOutputStream, ScopeData.ChannelValues scopeData) throws IOException{

        XmlSerializer serializer = Xml.newSerializer();
        serializer.setOutput(fileOutputStream, "utf_8");
        serializer.startDocument("utf-8", true);
        serializer.startTag(null, "ScopeData");

        serializer.startTag(null, "ChannelChoice1");
        // Both channel selections are written before any samples. Each sample becomes its own
        // Channel1 or Channel2 element, with all Channel1 entries first.
        serializer.text(String.valueOf(scopeData.ChannelChoice_1));
        serializer.endTag(null, "ChannelChoice1");

        serializer.startTag(null, "ChannelChoice2");
        serializer.text(String.valueOf(scopeData.ChannelChoice_2));
        serializer.endTag(null, "ChannelChoice2");

        for (float scope1: scopeData.ChannelValue_1 ) {
            serializer.startTag(null, "Channel1");
            serializer.text(String.valueOf(scope1));
            serializer.endTag(null, "Channel1");
        }
        for (float scope2: scopeData.ChannelValue_2 ) {
            serializer.startTag(null, "Channel2");
            serializer.text(String.valueOf(scope2));
            serializer.endTag(null, "Channel2");
        }

        serializer.endTag(null, "ScopeData");
        serializer.endDocument();
    }
}
