/*
 * Reassembles a scope capture from string chunks into decoded sample lists. setScopeData must
 * supply the chart and scope infos before the first addData, which reads the data type, channel
 * count and depth from them. addData appends each chunk's bytes until the frame size is reached.
 * BytesToFloats then decodes the frame into a ChannelValues that is queued in ValueList, and
 * getChannelValue pops frames oldest first. resetBetyData drops a partial frame once 2000 ms pass
 * with no new chunk.
 */
package com.talravik.sineemobile.Scope;

import java.util.ArrayList;

public class ScopeData {
    private ArrayList<Byte> BetyData;
    /**
     * True when no frame is in progress, so the next addData starts a fresh buffer.
     */
    private boolean HaveOver = true;
    private int myChannel_Depth;
    private int myChannel_Numble;
    private int myDataType;
    /**
     * Time of the last addData call in milliseconds, which resetBetyData measures its timeout
     * from.
     */
    private long time = 0;
    private ChartInfos chartInfos= null;
    private ScopeInfos scopeInfos= null;
    private ArrayList<ChannelValues> ValueList=new ArrayList<>();

   public void setScopeData(ChartInfos mChartInfo,ScopeInfos mScopeInfo) {
      // Each info is stored only while still null, so later calls keep the first objects given.
      if(chartInfos==null){
          chartInfos = mChartInfo;
      }
       if(scopeInfos==null){
           scopeInfos = mScopeInfo;
       }
   }
   public boolean ScopeDataHavaInfo(){
       return (scopeInfos!=null && chartInfos!=null);
   }

    /**
     * 按图表信息初始化BetyData，将字符串转为字节填充到BetyData中，
     * 数据完整时转换为ChannelValues并放到ValueList中，同时更新时间。
     * 返回已接收的字节数，转换完成时返回-1
     */
    public int addData(String data) {
        time = System.currentTimeMillis();
        // Sizes are snapshotted at the start of a frame so the expected length stays fixed while
        // that frame is assembled.
        if (HaveOver) {
            HaveOver = false;
            BetyData = new ArrayList<>();
            myDataType =chartInfos.DataType;
            myChannel_Depth =scopeInfos.Channel_Depth;
            myChannel_Numble = scopeInfos.Chanel_Numble;
        }
        if (BetyData == null) {
          BetyData = new ArrayList<>();
        }

        try {
            // ISO-8859-1 maps each char 0 to 255 to a single byte, so the string carries the raw
            // bytes one per char.
            byte[] temp = data.getBytes("ISO_8859_1");
            for (byte temp_byte : temp) {
                BetyData.add(temp_byte);
            }
            return setHaveOver();
        } catch (Exception e) {
            return setHaveOver();
        }
    }

    /**
     * 判断数据是否传输完毕
     */
    private int  setHaveOver( ) {
        if (BetyData == null) {
            return 0;
        } else if(BetyData.size()>=(myChannel_Numble * myChannel_Depth * myDataType)) {
            if(!HaveOver){
                HaveOver = true;
                ChannelValues channelValues = BytesToFloats(BetyData);
                if (channelValues != null) {
                    ValueList.add(channelValues);
                }
                // Clearing the buffer while HaveOver is true makes the next addData begin a new
                // frame.
                BetyData = null;
                return -1;
            }
            else {
                return  BetyData.size();
            }
        } else {
            return BetyData.size();
        }
    }

    /**
     * 将字节转换为float
     */
    private ChannelValues BytesToFloats(ArrayList<Byte> myBetyData) {
        if (myBetyData != null) {
            ChannelValues channelValues = new ChannelValues();
            // Steps one whole sample at a time; a trailing partial sample is skipped.
            for (int i = 0; i + myDataType <= myBetyData.size(); i += myDataType) {
                // The first depth samples go to channel 1 and the next depth samples to channel 2;
                // any later bytes are ignored.
                if (i < myChannel_Depth * myDataType) {
                    if(myDataType==ScopeSpinners.DataypeEnum.FourByte){
                        // Signed little-endian 32-bit value divided by 2^24; bytes 00 00 80 01
                        // give 0x01800000, which is 1.5. Only the top byte keeps its sign, while
                        // the lower three are masked to 0 to 255.
                        float value = ((((myBetyData.get(i + 3) << 8 | myBetyData.get(i + 2) & 0xff) << 8 | myBetyData.get(i + 1) & 0xff) << 8 | myBetyData.get(i) & 0xff))/ (float) 0X1000000;
                        channelValues.ChannelValue_1.add(value);
                    }else {
                        // Any type other than FourByte is read as a signed little-endian 16-bit
                        // value over 256; bytes 80 FF give -128 / 256 = -0.5.
                        float value = (float)(((myBetyData.get(i + 1) << 8 | myBetyData.get(i) & 0xff )) / 256.0F );
                        channelValues.ChannelValue_1.add(value);
                    }
                } else if (i < myChannel_Depth * myDataType * 2) {
                    if(myDataType==ScopeSpinners.DataypeEnum.FourByte){
                        float value = ((((myBetyData.get(i + 3) << 8 | myBetyData.get(i + 2) & 0xff) << 8 | myBetyData.get(i + 1) & 0xff) << 8 | myBetyData.get(i) & 0xff)) / (float) 0X1000000;
                        channelValues.ChannelValue_2.add(value);
                    }else {
                        float value = (float)(((myBetyData.get(i + 1) << 8 | myBetyData.get(i) & 0xff))/256.0F);
                        channelValues.ChannelValue_2.add(value);
                    }


                }

            }
            return channelValues;
        } else {
            return null;
        }

    }

    /**
     * 取出并移除ValueList的第一个值
     */
    public ChannelValues getChannelValue() {
        // Returns null when no frame is queued; otherwise it removes and returns the oldest.
        if(ValueList.isEmpty()) {return null;}
        else {
            ChannelValues temp = ValueList.get(0);
            ValueList.remove(0);
            return temp;
        }
    }

    public int getValueList_Size() {
        return ValueList.size();
    }

    public boolean resetBetyData() {
        // Only a frame left incomplete for over 2000 ms is dropped; the return value tells whether
        // no frame is in progress.
        if (System.currentTimeMillis() - time > 2000 && !HaveOver) {
            if (BetyData != null) {
                HaveOver = true;
                BetyData.clear();
                BetyData = null;
            }
        }
        return HaveOver;
    }

    public long getUpdataTime() {
        return time;
    }

    /**
     * One decoded frame, with samples kept in arrival order for each channel.
     */
    static public class ChannelValues {
        public int ChannelChoice_1;
        public int ChannelChoice_2;
        public ArrayList<Float> ChannelValue_1 = new ArrayList<>();
        public ArrayList<Float> ChannelValue_2 = new ArrayList<>();
    }
}
