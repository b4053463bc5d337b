/*
 * Metrocount direction codes, where getCode gives ordinal+1, each paired with an AB compass and
 * the opposite BA compass looked up by code.
 */
package com.wellalin.traffic.codecs.metrocount;

import com.wellalin.traffic.common.Compass;

public enum MCCompass {
  N(1,5),
  E(3,7),
  S(5,1),
  W(7,3),
  SN(5,1),
  WE(7,3),
  NS(1,5),
  EW(3,7);
  final public Compass AB_Compass;
  final public Compass BA_Compass;

  MCCompass(int ab_, int ba_) {
    AB_Compass=Compass.fromCode(ab_);
    BA_Compass=Compass.fromCode(ba_);
  }
  public int getCode() {
    return ordinal()+1;
  }

  public boolean has2Directions() {
    return BA_Compass!=null;
  }
  static public MCCompass compassFromMCDirCode(int mcC){
    try{
      // Inverse of getCode; a code outside 1..8 hits the caught index exception and yields null.
      return values()[mcC-1];
    }catch(Exception ec){
      return null;
    }
  }
  static public MCCompass getFromCompass(int compassCode){
    switch(compassCode){
      case 1:return N;
      case 2:return N;
      case 3:return E;
      case 4:return S;
      case 5:return S;
      case 6:return S;
      case 7:return W;
      case 8:return N;
    }
    return null;
  }

}
