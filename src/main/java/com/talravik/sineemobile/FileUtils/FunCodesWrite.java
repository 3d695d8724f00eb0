/*
 * Background thread that writes a saved set of function-code values back to the device and reports
 * the outcome through Write_state. Each pass first reads every listed code with request "17" to
 * get its current attribute. It then sends a "06" write frame per code, carrying the saved
 * ActualValue converted with that attribute. Replies arrive through a list shared with the
 * receiving side and are awaited by polling. A pass that hits an unconvertible value or an error
 * reply is repeated, up to three flagged passes, before WRITE_WriteErr.
 */
package com.talravik.sineemobile.FileUtils;

import com.talravik.sineemobile.Utils.DataProcessing;
import com.talravik.sineemobile.Utils.DataUtils;
import com.talravik.sineemobile.Utils.Funvar;
import com.talravik.sineemobile.service.SocketService;

import java.util.ArrayList;

public class FunCodesWrite  extends Thread{
    private final String TAG="FunCodeWrite";
    private ArrayList<String>  recivedatas;
    private SocketService.mBinder myservice;
    private volatile boolean  isRunning;

    /**
     * Values to restore. Index i here matches index i of new_FuncodeStates, which the read step
     * fills in the same order.
     */
    ArrayList<Funvar.FuncodeState > old_FuncodeStates;
    ArrayList<Funvar.FuncodeState > new_FuncodeStates=new ArrayList<Funvar.FuncodeState >();
    private volatile int Write_state;
    /**
     * Starts true so the first pass runs. A pass that must be repeated sets it again, and the
     * retry loop ends once a pass finishes with it false.
     */
    private boolean   WRITE_HaveErr=true;
    /**
     * Counts passes that ended with WRITE_HaveErr set; when it reaches 3 the loop stops with
     * WRITE_WriteErr.
     */
    private int   WriteErrCount=0;
    private int ErrCount=0;
    public final int WRITE_Init=0;
    public final int WRITE_Reading=1;
    public final int WRITE_Writing=2;

    public final int WRITE_Succeed=3;
    public final int WRITE_ReadErr=4;
    public final int WRITE_WriteErr=5;

    public FunCodesWrite(ArrayList<Funvar.FuncodeState > FuncodeStates, SocketService.mBinder myservice, ArrayList<String > recivedatas){
        this.old_FuncodeStates=FuncodeStates;
        this.myservice=myservice;
        this.recivedatas=recivedatas;
        Write_state=WRITE_Init;
        isRunning=true;
    }
    /**
     * Besides stopping the loop, this resets the retry flag and counters. Write_state is left as
     * it is, so getWrite_state still reports the last outcome.
     */
    public  void closeFunCodeWrite(){
        isRunning=false;
        WRITE_HaveErr=true;
        WriteErrCount=0;
        ErrCount=0;
    }
    public int  getWrite_state(){
        return Write_state;
    }
    public int  getWriteErrCount(){
        return WriteErrCount;
    }

    @Override
    public void run() {
        super.run();
        while (isRunning){
            if(WRITE_Init==Write_state)
            {
                // Repeats whole read-then-write passes until one finishes cleanly or a read or
                // write error state is reached.
                while (true==WRITE_HaveErr&&WRITE_ReadErr!=Write_state&&WRITE_WriteErr!=Write_state) {
                    // Cleared at the start of each pass. Only a conversion failure or an error
                    // reply during the write step sets it again.
                    WRITE_HaveErr = false;
                    if (WriteErrCount < 3) {
                        // Rebuilt each pass, so after an unbroken read step it holds exactly one
                        // entry per saved entry, in the same order.
                        if (!new_FuncodeStates.isEmpty()) {
                            new_FuncodeStates.clear();
                        }
                        for (int i = 0; i < old_FuncodeStates.size(); i++) {// read new state
                            if(!myservice.socketIsclose1()) {
                                Write_state = WRITE_Reading;
                                Funvar.FuncodeState funCode = old_FuncodeStates.get(i);
                                Funvar.ReadFuncode readFuncode = new Funvar.ReadFuncode();
                                readFuncode.funCode = "17";
                                readFuncode.funcHigh = funCode.funcHigh;
                                readFuncode.funcLow = funCode.funcLow;
                                readFuncode.numblerHigh = "00";
                                readFuncode.numblerLow = "01";
                                try {
                                    String str = DataProcessing.ReadFramesPrepare(readFuncode);
                                    str.getBytes("ISO_8859_1");
                                    if (!recivedatas.isEmpty()) {
                                        recivedatas.clear();
                                    }
                                    myservice.sendMessage(str);
                                    boolean isReceived=true;
                                    long time = System.currentTimeMillis();
                                    // Polls every 1 ms for up to 3 s. A timeout retries the same
                                    // code through i--, and four consecutive failures give
                                    // WRITE_ReadErr.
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
                                        recdata.getBytes("ISO_8859_1");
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

                                            // Unlike FunCodeSave, entries are kept whatever their
                                            // Operation value, so the two lists stay index-aligned
                                            // for the write step.
                                            new_FuncodeStates.add(funcodeState);
                                            Write_state = WRITE_Reading;
                                            ErrCount = 0;
                                        }  else {
                                            i--;
                                            ErrCount++;
                                        }

                                    }else {
                                        i--;
                                        ErrCount++;
                                    }
                                    if (ErrCount > 3) {// 连续读取错误超过三次
                                        Write_state = WRITE_ReadErr;
                                    }
                                }catch (Exception e){
                                    e.printStackTrace();
                                    // Any exception during a read ends the read step at once with
                                    // WRITE_ReadErr, without the retry used for bad replies.
                                    Write_state = WRITE_ReadErr;
                                }
                            }else {
                                Write_state = WRITE_ReadErr;
                            }
                            if (WRITE_ReadErr ==Write_state) {// 出错则中止读取
                                break;
                            }
                            try {
                                Thread.sleep(10);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }

                        }

                        // Only a read step that got through every code leaves Write_state at
                        // WRITE_Reading; otherwise nothing is written.
                        if (WRITE_Reading == Write_state){ // 将修改后参数写入 电机里面
                            // ErrCount is reset here but not after successful writes. In this step
                            // it therefore counts timeouts across all codes, and the fourth gives
                            // WRITE_WriteErr.
                            ErrCount=0;
                            Write_state=WRITE_Writing;
                            for (int i=0; i<old_FuncodeStates.size();i++){
                                if (myservice.socketIsclose1()){
                                    Write_state=WRITE_WriteErr;
                                    break;
                                }
                                Funvar.FuncodeState old_funcodeState=old_FuncodeStates.get(i);
                                Funvar.FuncodeState new_funcodeState=new_FuncodeStates.get(i);
                                Funvar.WriteFuncode writeFuncode = new Funvar.WriteFuncode();
                                // The saved value is turned into text and converted using the
                                // attribute just read from the device. A null result marks the
                                // pass for repetition, but the remaining codes are still written.
                                String changestr= DataProcessing.getInPutVaule_new(old_funcodeState.ActualValue+"",new_funcodeState.funcodeaAttribute);
                                if (null== changestr) {
                                    WRITE_HaveErr = true;
                                } else {
                                    writeFuncode.funCode = "06";
                                    writeFuncode.funcHigh = old_funcodeState.funcHigh;
                                    writeFuncode.funcLow = old_funcodeState.funcLow;

                                    // The first four characters of the converted string fill the
                                    // two data fields, so "01F4" gives numbleHigh "01" and
                                    // numbleLow "F4".
                                    writeFuncode.numbleHigh = changestr.substring(0,2);
                                    writeFuncode.numbleLow = changestr.substring(2,4);

                                    try {
                                        String str = DataProcessing.WriteFramesPrepare(writeFuncode);

                                        str.getBytes("ISO_8859_1");
                                        if (!recivedatas.isEmpty()) {
                                            recivedatas.clear();
                                        }
                                        myservice.sendMessage(str);
                                        boolean  isReceived=true;
                                        long time = System.currentTimeMillis();
                                        while (recivedatas.size() == 0) {
                                            if (System.currentTimeMillis() - time > 3000) {
                                                isReceived=false;
                                                break;
                                            }
                                            Thread.sleep(2);
                                        }
                                        if (isReceived) {
                                            String recdata = recivedatas.get(0);
                                            recivedatas.clear();
                                            byte[] recdata_byte = DataUtils.hexToByteArray(recdata);
                                            int err = DataProcessing.FramesIsErr(recdata_byte);
                                            // An error reply is not retried for this code. It only
                                            // flags the pass, so the whole read-and-write pass
                                            // runs again.
                                            if (err != 0) {
                                                WRITE_HaveErr = true;
                                            }
                                        }
                                        else {
                                            ErrCount++;
                                            i--;
                                        }
                                        if (ErrCount > 3) {
                                            Write_state = WRITE_WriteErr;
                                            break;
                                        }
                                    }catch (Exception e){
                                        e.printStackTrace();
                                        Write_state = WRITE_WriteErr;
                                        break;
                                    }
                                }
                                try {
                                    Thread.sleep(10);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }
                            // Each flagged pass counts once. After the third, the next loop round
                            // sets WRITE_WriteErr and clears the flag, so the loop exits.
                            if (WRITE_HaveErr){
                                WriteErrCount++;
                            }
                        }
                    }else {
                        Write_state=WRITE_WriteErr;
                        WRITE_HaveErr=false;
                    }
                }
                // Success needs no error state and a clean last pass. Either way Write_state is no
                // longer WRITE_Init, so the outer loop only sleeps from then on.
                if(WRITE_ReadErr!=Write_state&&WRITE_WriteErr!=Write_state)
                {
                    if(!WRITE_HaveErr){
                        Write_state=WRITE_Succeed;
                    }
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
