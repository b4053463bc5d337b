package org.sellerio.wimnet;

/**
 * Load equivalency factor for flexible pavement; the result is the inverse of Wx/W18, relative to
 * one 18-unit single axle.
 */
class Flexible_ESAL_Equation 
{  
     /**
     * @param Lx      axle / core(tandem / tridem / quad) load
     * @param naxles  number of axles in the group
     * @return load equivalency factor
     */
	public double LEF(double Lx, int naxles, double Pt, double SN) {
         int L2x = naxles;
         
         double G = G(Pt);
         double Bx = B(Lx, L2x, SN);
         // Reference beta for an 18-unit single axle, recomputed on every call.
         double B18 = B(18, 1, SN);
         double Wx_W18_value = Wx_W18(18, 1, Lx, L2x, G, Bx, B18);
         double L_ESAL = 1 / Wx_W18_value;
         return (L_ESAL);
     }

public double Wx_W18(double L18, double L2s, double Lx, double L2x, double G, double Bx, double B18) {
     // Ratio of allowed repetitions of the given load to those of the reference load; a value of 1
     // means the same damage as the reference.
     return (Math.pow((L18 + L2s) / (Lx + L2x), 4.79) * (Math.pow(10, G / Bx) / Math.pow(10, G / B18)) * Math.pow(L2x, 4.33));
     
     }
   	private double G(double Pt) 
   	{
         // Log base 10 of (4.2 - Pt) / 2.7; with Pt 2.5 that is log10(1.7/2.7), about -0.2.
         return (Math.log10((4.2 - Pt) / (4.2 - 1.5)));
     }
   	
   	/***
   	 * @param Lx - axle/core load
   	 * @param L2x - code for axle type: single = 1, tandem = 2
   	 * @param SN - structural number
   	 */
   	private double B(double Lx, double L2x, double SN) 
   	{
       return (0.4 + (0.081 * Math.pow(Lx + L2x, 3.23)) / (Math.pow(SN + 1, 5.19) * Math.pow(L2x, 3.23)));
     }
}
