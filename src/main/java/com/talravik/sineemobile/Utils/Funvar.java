package com.talravik.sineemobile.Utils;

public class Funvar {

//	#nTodo Group数据类型， FunCode数据类型， DatabasesProperties数据类型， FuncodesAttribute数据类型
	/********************************************
	*nTodo Group数据类型
	* funcHigh 组号高位
	* funcLow 组号低位
	 ********************************************/
	public static class FunCode{
		/**
		 * Group numbers are kept as two-character hex text, in the same form as the F00 to F99
		 * constants below.
		 */
		public String funcHigh;
		public String funcLow;
	}

	/********************************************
	*nTodo 功能码数据头数据类型
	 * flag 功能码标志
	 * funCode 功能码
	 * funcHigh	组号高位
	 * funcLow	组号低位
	 * numblerHigh	功能码序号  高位
	 * numblerLow	功能码序号  低位
	 ********************************************/
	public static class ReadFuncode{
		/**
		 * Only this header type carries a flag; the write header has none.
		 */
		public char flag;
		public String funCode;
		public String funcHigh;
		public String funcLow;
		/**
		 * The sequence number is split into high and low text halves, like the group number.
		 */
		public String numblerHigh;
		public String numblerLow;
	}

	public static class WriteFuncode{
		public String funcHigh;
		public String funcLow;
		public String numbleHigh;
		public String numbleLow;
		public String funCode;
	}

	/********************************************
	*nTodo 界面使用数据类型
	 * ActualValue	FuncodesAttribute的数据解密后的实际数据
	 * funcodeaAttribute FuncodesAttribute的数据
	 * funcHigh	功能码的组号高位
	 * funcLow	功能码的组号低位
	 ********************************************/
	public static class FuncodeState{
		public float ActualValue;
		public String funcHigh;
		public String funcLow;
		/**
		 * Created with the state object, so funcodeaAttribute is never null on a new FuncodeState.
		 */
		public FuncodeaAttribute funcodeaAttribute = new FuncodeaAttribute();
	}

	/********************************************
	*nTodo 功能码数据
	 * para_type  0 无符号单参数; 1 无符号位参数; 2 无符号组参数; 3 有符号单参数;
	 * operation  功能码属性： 0 参数可修改，掉电可保存; 1 参数可修改并可在运行状态下改变，掉电可保存; 2 只可读参数; 3 参数可修改并可在运行状态下改变，掉电不可保存;
	 * write
	 * bit_size	参数位数
	 * dot_bits 参数小数点位数
	 * reserve1
	 * max_value 参数最大值(数据类型前对数据进行转换：当小数点位数为0时，为无符号或有符号;1，0.0-100.0;2，0.00-10.00;3，0.000-1.000 )数据类型
	 * min_value 参数最小值(数据类型前对数据进行转换：当小数点位数为0时，为无符号或有符号;1，0.0-100.0;2，0.00-10.00;3，0.000-1.000 )数据类型
	 * unit 单位（UU：V   A 时间：S Mi 频率：Hz 温度：℃ %：* 蓄电池：Ah 转速：RPM）数据类型
	 * F_V 恢复出厂参数值(数据类型前对数据进行转换：当小数点位数为0时，为无符号或有符号;1，0.0-100.0;2，0.00-10.00;3，0.000-1.000)数据类型
	 ********************************************/
	public static class FuncodeaAttribute{
		public byte ParaType;
		public byte Operation;
		public byte Write;
		public byte BitSize;
		public byte Dotbits;
		public byte reserve1;
		/**
		 * Max, Min and FactoryValue are floats because the number of decimal places is given by
		 * Dotbits, from 0 to 3.
		 */
		public float Max;
		public float Min;
		public String Unit;
		public float FactoryValue;
	}

	/********************************************************
	 * nTodo 产品信息
	 * Performance Function Keyboard 三个VersionsInfos
	 ********************************************************/
	public static class  ProductInfos{
		public VersionsInfos Performance;
		public  VersionsInfos Function;
		public  VersionsInfos Keyboard;
		//constructor
		public  ProductInfos(){
			// All three version holders are created here, so callers can set their fields without
			// null checks.
			Performance = new VersionsInfos();
			Function = new VersionsInfos();
			Keyboard = new VersionsInfos();
		}
	}

	/********************************************************
	 *nTodo 版本信息
	 * ********************************************************/
	public static class VersionsInfos{
		public String V;
		public String F;
		public String D;
		public String B;
	}

	/**************************************************************
	 *nTodo 产品编号
	 * ProductNumble 1	产品编号低位
	 * ProductNumble 2	产品编号中位
	 * ProductNumble 3	产品编号高位
	 **************************************************************/
	public static class ProductNumbles{
		public String ProductNumble1;
		public String ProductNumble2;
		public String ProductNumble3;
	}

	/*********************** Funcode Group Numble ********************************/
	public static final String F00 = "00";
	/**
	 * Each constant holds the decimal group number from its name, written as two hex digits: F10
	 * is "0A" (10), F16 is "10" (16), F99 is "63" (99).
	 */
	public static final String F01 = "01";
	public static final String F02 = "02";
	public static final String F03 = "03";
	public static final String F04 = "04";
	public static final String F05 = "05";
	public static final String F06 = "06";
	public static final String F07 = "07";
	public static final String F08 = "08";
	public static final String F09 = "09";
	public static final String F10 = "0A";
	public static final String F11 = "0B";
	public static final String F12 = "0C";
	public static final String F13 = "0D";
	public static final String F14 = "0E";
	public static final String F15 = "0F";
	public static final String F16 = "10";
	public static final String F17 = "11";
	public static final String F18 = "12";
	public static final String F19 = "13";
	public static final String F27 = "1B";
	public static final String F98 = "62";
	public static final String F99 = "63";

	/**
	 * These values match the 0 to 3 range of the Operation byte in FuncodeaAttribute.
	 */
	public static final byte ATTR_OPE_RunWrite 	= 0; //可运行写数据
	public static final byte ATTR_OPE_RunReadOnly 	= 1; //可运行只读数据
	public static final byte ATTR_OPE_ReadOnly 	= 2; //只读数据
	public static final byte ATTR_OPE_Reserve 		= 3; //保留

	//数据类型
	public static final byte ATTR_TYPE_Single 		= 0 ;	//单参数
	public static final byte ATTR_TYPE_Group 		= 1 ;	//组参数
	public static final byte ATTR_TYPE_Bit 			= 2 ;	//位参数
	public static final byte ATTR_TYPE_MAX 			= 3 ;	//最大类型

	//符号
	public static final byte ATTR_SING_U 			= 0x00;	//无符号
	public static final byte ATTR_SING_S 			= 0x01;	//有符号

	//小数位
	public static final byte ATTR_Dot_0 			= 0x00;	//整数
	public static final byte ATTR_Dot_1 			= 0x01;	//1位小数
	public static final byte ATTR_Dot_2 			= 0x02;	//2位小数
	public static final byte ATTR_Dot_3 			= 0x03;	//3位小数

	/************************  输入输出数数据结构分析  **************************
	 *			Xaddr X1 X2 X3 X4 X5 X6 X7
	 *			  Data 					矩阵数据
	 *									000 本地
	 *									001 远程
	 *Yaddr	 Y1 Y2
	 *  Data
	 *			0 反转限位
	 *			1 正转限位
	 *			2 温度
	 *			3 速度
	 *			4 扭力
	 *			5 故障输出
	 *			6 关闭切断电磁阀
	 *			7 断电时手动开启/扶起切断电磁阀
	 ***************************************************************/

	public static final int X1 = 0x101;
	/**
	 * The high byte gives the kind of point (X 0x1, AI 0x2, Y 0x3, M 0x4, R 0x5) and the low byte
	 * its index from 1.
	 */
	public static final int X2 = 0x102;
	public static final int X3 = 0x103;
	public static final int X4 = 0x104;
	public static final int X5 = 0x105;
	public static final int X6 = 0x106;
	public static final int X7 = 0x107;

	public static final int Y1 = 0x301;
	public static final int Y2 = 0x302;

	public static final int M1 = 0x401;
	public static final int M2 = 0x402;

	public static final int R1 = 0x501;
	public static final int R2 = 0x502;

	public static final int AI1 = 0x201;
	public static final int AI2 = 0x202;
	public static final int AI3 = 0x203;

	/*************************************************************************************************************
	 *nTodo 数据库
	 * SequenceNumber	Funcode序列号
	 * FuncName 		Funcode英文名称
	 * Unit				单位
	 * ParaSpec			范围
	 * ParaType			类型
	 * EnglishTag		英名缩写
	 * Operation		定义
	 * Write
	 * MinValue			最小值
	 * MaxValue			最大值
	 * DefaultValue		默认值
	 * Dotbits			小数点位数
	 * BitSize			数据位数
	 * Measure			测量单位
	 * GroupNumble		组号
	 *************************************************************************************************************/
	public static class DataBasesProperties{
		/**
		 * Every column is held as text, so numeric fields must be parsed before any range check or
		 * arithmetic.
		 */
		public String SequenceNumber;
		public String FuncName;
		public String Unit;
		public String ParaSpec;
		public String ParaType;
		public String EnglishTag;
		public String Operation;
		public String Write;
		public String MinValue;
		public String MaxValue;
		public String DefaultValue;
		public String Dotbits;
		public String BitSize;
		public String Measure;
		public String GroupNumble;
		public int attention;
	}

}
