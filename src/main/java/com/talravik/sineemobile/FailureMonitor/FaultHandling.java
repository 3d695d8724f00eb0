/*
 * Loads fault-code reference rows from a SQLite table and turns each into a FaultInfos record of
 * code, category, cause and remedy. The constructor runs the query and fills the list at once, so
 * results are ready for getFaultInfos right after construction. getFaultInfos hands out the same
 * list instance the object keeps.
 */
package com.talravik.sineemobile.FailureMonitor;

import android.database.sqlite.SQLiteDatabase;

import com.talravik.sineemobile.FuncodeMonitor.SQLUtils;
import com.talravik.sineemobile.Utils.Funvar;

import java.util.ArrayList;

public class FaultHandling {
    public static class FaultInfos {
        public String FaultCode ;		//故障代码
        public String FaultType ;		//故障类别
        public String FaultCause ;	//原因
        public String Maintenance ;	//故障处置方法
    }
    public ArrayList<FaultInfos> faultInfos =new ArrayList<FaultInfos>();

    public FaultHandling(SQLiteDatabase db,String TableName){

        SQLUtils.QueryCondition queryCondition=new SQLUtils.QueryCondition();
        queryCondition.distinct=false;
        queryCondition.colummns=null;
        // Only rows whose GroupNumble column equals the literal "FaultCode" are requested.
        queryCondition.selection="GroupNumble = ?";
        queryCondition.selectionArgs=new String[]{"FaultCode"};
        queryCondition.groupBy=null;
        queryCondition.having=null;
        queryCondition.orderBy=null;
        queryCondition.limit=null;
        ArrayList<Funvar.DataBasesProperties> dataBasesProperties= SQLUtils.query(db, TableName ,queryCondition);
        setFaultHandlings(dataBasesProperties);
    }
    private void setFaultHandlings(ArrayList<Funvar.DataBasesProperties> dataBasesProperties){
        // The list is emptied first, so a repeated call replaces earlier entries instead of
        // appending to them. Fields are then mapped one to one: SequenceNumber to code, FuncName
        // to category, ParaSpec to cause and Measure to remedy.
        if(!faultInfos.isEmpty()){
            faultInfos.clear();
        }
        for(int i=0;i<dataBasesProperties.size();i++){
            Funvar.DataBasesProperties dataBasesProperty=dataBasesProperties.get(i);
            FaultInfos faultInfo=new FaultInfos();
            faultInfo.FaultCode=dataBasesProperty.SequenceNumber;
            faultInfo.FaultType=dataBasesProperty.FuncName;
            faultInfo.FaultCause=dataBasesProperty.ParaSpec;
            faultInfo.Maintenance=dataBasesProperty.Measure;
            faultInfos.add(faultInfo);
        }
    }
    public ArrayList<FaultInfos> getFaultInfos(){
        return faultInfos;
    }
}
