package com.wellalin.traffic.codecs.vanjee;

public class WIMVehicleInfoRec {
  /**
   System Copying Information
   以下字段是设备出厂自带的字段：
   HSData_Id,Lane_Id,HSData_DT,Oper_Direc,Axle_Num,AxleGrp_Num,Gross_Load,Veh_Type,
   AxleWt1-8,AxleGrpWt1-8,AxleDis1-8,Violation_Id,OverLoad_Sign,BeliefValue,Speed,Acceleration,Temperature,
   Veh_Length,Veh_Width,Veh_Height,QAT,Frame_CK,License_Plate,License_Plate_Color,Real_overload_sign,Axle_RelSpeed1-8,
   简单提取以上字段的整数，字符串，即可完成缺省情况下，数据信息的复制，请按以上字段的顺序，逗号分隔走保存。
   除此之外，一般用户还需要一些特定的信息，请依据约定的格式及顺序向后添加。请无论如何忽略前面默认的信息，继续向后处理，直到
   结束符：Source File
   */

  public int    HSData_Id;    	    //0     						系统默认的数据库ID号
  public int     Lane_Id;    	      //1     						车道号
  public long    HSData_DT;          //2     						过车时间及毫秒
  public String  Oper_Direc;     	  //3     						行驶方向     1正向,2反向
  public int     Axle_Num;     	    //4     						轴数
  public int     AxleGrp_Num;    	  //5     						轴组数
  public int     Gross_Load;     	  //6     						车货总重,0.1t
  public int     Veh_Type;     	    //7     						车辆类型
  public final int[] AxleWt;      //8-15     		单轴重量
  public final int[] AxleGrpWt;   //16-23          轴组重量
  public final int[] AxleDis;     //24-30          轴距分别是轴1到轴2...轴7到轴8
  public int     Violation_Id;     	//31           违法类型     取值为1,2,4,8,16,1024,2048,4096,8192
                                        //1：低速违法  2：外廓尺寸超限   4：假牌 5：非整车收费 8：死缓超限，16：闪光灯 1024：压线 2048，逆行 4096禁令标志  8192 非国标 16384 低速  32768超载信号

  public int     OverLoad_Sign;     	//32           超限标记     正常=0,尺寸超限=1,轴荷超限=3,整车超限=5,轴组超限=7
  public int     BeliefValue;     	  //33           数据可信度     范围取值为0-10
  public int     Speed;     	        //34           行驶速度，km/h,-1表示无法测速
  public int     Acceleration; //35                  加速率,正值表示加速,负值减速
  public int     Temperature;     	 //36           环境温度     摄氏度
  public int     Veh_Length;     	 //37           车辆长度,0.1m
  public int     Veh_Width;     	   //38           车辆宽度,0.1m
  public int     Veh_Height;     	  //39           车辆高度,0.1m
  public double  QAT;     	          //40           图片拍摄时间     取值0-1范围
  // no Frame_CK
  public String  License_Plate_Zone; //41           车牌号码
  public String  License_Plate_Value;
  public String  License_Plate_Color;//42           车牌颜色     1蓝色,2黄色
  public final int[] AxleSpeed;   //43-50          轴速度
  public final AxleGroupTypeEnum[] AxleGrpType;       //51-57          轴组类型 没使用，保留，
  public int AxleGrpType8;            //58          轴组类型 参见上面的AxleGrpType1,,,AxleGrpType7，同时，也可以继续有类型信息增加，第8轴轴组类型

  public String playStart_Time;       //59            视频开始时间，用于在检索列表上，直接右击，播放录像时，判断是否有录像用
  public String playEnd_Time;         //60            视频结束时间，用于在检索列表上，直接右击，播放录像时，判断是否有录像用
  public int playChannel;             //61            录像通道，T8000用于写入录像通道信息
  public String path_video;           //62            录像存储路径,一般都是共享盘路径，如果存在，是否存放在本目录来用于检索
  public int ChuCheVal;               //63       出车，作为一个条件的记录，如果有值，就是大于8000的异常值，表示出车状态

  public int InBlackList;             //64       0表示不在黑名单，1表示在黑名单
  public String LJPercent;            //65       路肩占用比, 占la_main_route_shoulder_percent
  public String RunStatus;            //66       运行状态，1 行驶 ， 2 超车
  public String ETCPlate;             //67       ETC车牌
  public String ETCPlateColor;        //68       ETC车牌颜色
  public String ETCOldPlate;          //69       ETC原始车牌
  public String ETCMatchStatus;       //70       ETC车牌匹配情况
  public String ETCOBUCode;           //71       ETC OBU编码
  public String ETCVehType;           //72       ETC车辆类型
  public String ETCUserType;          //73       ETC 用户类型
  public String WLPercent;            //74   占用外侧车道百分比 占la_veh_left_lane_percent

  /**
   * Spacing array is one shorter than the axle array; maxAxles must be at least 1.
   */
  public WIMVehicleInfoRec(int maxAxles, int maxGroups){
    AxleWt = new int[maxAxles];
    AxleSpeed = new int[maxAxles];
    AxleDis = new int[maxAxles-1];
    AxleGrpWt = new int[maxGroups];
    AxleGrpType = new AxleGroupTypeEnum[maxGroups];
  }

  //first 3 characters are the zone, the rest is the plate number
  public void setLicense_Plate(String value){
    // Values shorter than three characters throw; a three-character value leaves an empty plate
    // number.
    License_Plate_Zone = value.substring(0,3);
    License_Plate_Value = value.substring(3);
  }

  /**
   * Does nothing; parsing is done by the decoder.
   */
  public void load(String[] fields){

  }

}
