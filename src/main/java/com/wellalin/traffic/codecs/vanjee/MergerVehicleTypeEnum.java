package com.wellalin.traffic.codecs.vanjee;

/** 0 - unassigned
 * 1 - 中小客车
  2 - 大客车
  3 - 小货车
  4 - 中货车
  5 - 大货车
  6 - 特大货
  7 - 集装箱
  8 - 摩托车
  9 - 拖拉机 */
public enum MergerVehicleTypeEnum {
	unassigned,
	zhong_xiao_ke,
	da_ke_che,
  	xiao_huo_che,
  	zhong_huo_che,
  	da_huo_che,
  	te_da_huo,
  	ji_zhuang_xiang,
  	mo_to_che,
  	tuo_la_ji;

}
