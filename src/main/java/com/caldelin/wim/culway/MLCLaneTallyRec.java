package com.caldelin.wim.culway;

/*
typedef struct {
 int DetectionsA;
 int DetectionsC;
 int DetectionsD;
 int DetectionsB;
 int HalfDetectionsB;
 int HalfDetectionsA;
 int HalfDetectionsC;
 int HalfDetectionsD;
 int TimeEstProblems;
 int SingleDetectionsAB;
 int WidthProblem;
 int PositionProblem;
 int SpeedRangeErrors;
 int ExceededAxles;
 int WeightErrors;
 int CarTally;
 int UnderStrain;
 int LoggedVehicles;
 int Rejected;
 int A_ne_B_and_C_or_D_NotWorking;
} TLaneTally;

typedef struct {
 TLaneTally Lane[5];
} TMChannelTally;

typedef struct{
  int Min15MinuteDataIdent;
  int Unused;
  BYTE SpareBits;
  BYTE StatusCodes;
  union {
    int VehicleCount;
    TMChannelTally CH;
 };
} TMultiLaneTally;

*/

class MLCLaneTallyRec {
	int DetectionsA;
	int DetectionsC;
	int DetectionsD;
	int DetectionsB;
	int HalfDetectionsB;
	int HalfDetectionsA;
	int HalfDetectionsC;
	int HalfDetectionsD;
	int TimeEstProblems;
	int SingleDetectionsAB;
	int WidthProblem;
	int PositionProblem;
	int SpeedRangeErrors;
	int ExceededAxles;
	int WeightErrors;
	int CarTally;
	int UnderStrain;
	int LoggedVehicles;
	int Rejected;
	int A_ne_B_and_C_or_D_NotWorking;
}
