/*
 * Background thread that reads the current value and attribute of each listed function code from
 * the device and collects them for saving. For each code it sends a read frame with function code
 * "17", then polls a reply list shared with the receiving side. It decodes the reply and keeps the
 * entry unless its Operation attribute is 2. Callers poll Save_state, which moves from SAVE_Init
 * through SAVE_Reading to SAVE_Succeed or SAVE_Err. The thread idles after finishing until
 * closeFunCodeSave clears isRunning.
 */
package com.talravik.sineemobile.FileUtils;

import com.talravik.sineemobile.Utils.DataProcessing;
import com.talravik.sineemobile.Utils.DataUtils;
import com.talravik.sineemobile.Utils.Funvar;
import com.talravik.sineemobile.service.SocketService;

import java.util.ArrayList;

public class FunCodeSave extends Thread {
    /**
     * Shared with whatever delivers socket replies. This thread clears it before each request and
     * takes element 0 as the answer.
     */
    private ArrayList<String>  recivedatas;
    private SocketService.mBinder  myservice;
    private volatile boolean  isRunning;
    private ArrayList<Funvar.FuncodeState >funcodeStates=new ArrayList<Funvar.FuncodeState>();
    private ArrayList<Funvar.FunCode>  funCodes ;
    /**
     * volatile because this thread writes it while others read it through getSave_state.
     */
    private volatile int Save_state;
    /**
     * Counts consecutive failures for the current code and is reset on every good reply.
     */
    private int ErrCount=0;
    public final int SAVE_Init=0;
    public final int SAVE_Reading=1;
    public final int SAVE_Succeed=2;
    public final int SAVE_Err=3;

    public FunCodeSave(ArrayList<Funvar.FunCode> funCodes, SocketService.mBinder myservice, ArrayList<String > recivedatas){
        this.funCodes=funCodes;
        this.myservice=myservice;
        this.recivedatas=recivedatas;
        Save_state=SAVE_Init;
        isRunning=true;
    }
    public  void closeFunCodeSave(){
        isRunning=false;
    }
    public int getSave_state(){
       return Save_state;
    }

    public ArrayList<Funvar.FuncodeState> getFuncodeStates() {
        return funcodeStates;
    }

    @Override
    public void run() {
        super.run();
        while (isRunning){
            if(SAVE_Init==Save_state)
            {
                // The read pass runs once. Afterwards Save_state is no longer SAVE_Init, so later
                // rounds of the outer loop only sleep.
                for(int i=0;i<funCodes.size();i++){
                    if(!myservice.socketIsclose1()){
                        Save_state=SAVE_Reading;
                        Funvar.FunCode funCode=funCodes.get(i);
                        Funvar.ReadFuncode readFuncode = new Funvar.ReadFuncode();
                        readFuncode.funCode = "17";
                        readFuncode.funcHigh = funCode.funcHigh;
                        readFuncode.funcLow = funCode.funcLow;
                        readFuncode.numblerHigh = "00";
                        readFuncode.numblerLow = "01";
                        try {

                            String str = DataProcessing.ReadFramesPrepare(readFuncode);
                            // Replies arrive through the shared recivedatas list. Anything already
                            // there is dropped before the send, so only data arriving after it counts
                            // as the answer.
                            if (!recivedatas.isEmpty()) {
                                recivedatas.clear();
                            }
                            myservice.sendMessage(str);
                            boolean isReceived=true;
                            long time = System.currentTimeMillis();
                            // Polls every 1 ms for up to 3000 ms for the first reply string. On
                            // timeout the same code is tried again.
                            while (recivedatas.size() == 0) {
                                if (System.currentTimeMillis() - time > 3000) { // 等待应答超时
                                    isReceived=false;
                                    break;
                                }
                                Thread.sleep(1);
                            }
                            if(isReceived){
                                String recdata = recivedatas.get(0);
                                recivedatas.clear();
                                byte[] recdata_byte = DataUtils.hexToByteArray(recdata);
                                int err =DataProcessing.FramesIsErr(recdata_byte);
                                if (err == 0) {
                                    // 去掉帧头，只留功能码，和数据区
                                    recdata_byte = DataProcessing.FramesDecaptitating(recdata_byte);

                                    Funvar.FuncodeState funcodeState = new Funvar.FuncodeState();
                                    funcodeState.funcHigh = funCode.funcHigh;
                                    funcodeState.funcLow = funCode.funcLow;
                                    float vaule = DataProcessing.get17ActualValue(recdata_byte);
                                    funcodeState.ActualValue = vaule;
                                    Funvar.FuncodeaAttribute funcodeA = DataProcessing.get17FuncodeaAttribute(recdata_byte);
                                    funcodeState.funcodeaAttribute = funcodeA;
                                    if (2 != funcodeState.funcodeaAttribute.Operation) {// 隐藏参数不保存
                                        funcodeStates.add(funcodeState);
                                    }
                                    Save_state = SAVE_Reading;
                                    ErrCount = 0;
                                }  else {
                                    // Decrementing i makes the for loop revisit the same code: a
                                    // bad reply at i = 4 sets i to 3, and the loop's i++ brings it
                                    // back to 4.
                                    i--;
                                    ErrCount++;
                                }

                            }else {
                                i--;
                                ErrCount++;
                            }

                            // The limit counts consecutive failures, so the fourth failure in a
                            // row (ErrCount 4) ends the pass.
                            if (ErrCount > 3) {// 连续读取错误超过三次
                                Save_state = SAVE_Err;
                            }
                        }catch (Exception e){
                            e.printStackTrace();
                            i--;
                            ErrCount++;
                            if (ErrCount > 3) {
                                Save_state = SAVE_Err;
                            }
                        }
                    }else {
                        Save_state = SAVE_Err;
                    }
                    if (SAVE_Err ==Save_state) {// 出错则中止读取
                        break;
                    }
                    try {
                        Thread.sleep(10);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                // Still being SAVE_Reading here means every code was read without a break, so the
                // pass is marked successful. Entries skipped for Operation 2 leave funcodeStates
                // shorter than funCodes.
                if(SAVE_Reading==Save_state)
                {
                    Save_state=SAVE_Succeed;
                }
            }
            try {
                Thread.sleep(2);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }
}
