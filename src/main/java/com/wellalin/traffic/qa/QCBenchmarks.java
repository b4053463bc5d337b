package com.wellalin.traffic.qa;

import com.wellalin.traffic.qa.atr.QCBenchmarkParamEnum;

/**
 * Supplies QC thresholds by parameter; implementations may lack some parameters and throw for
 * them.
 */
public interface QCBenchmarks {
	/**
	 * Returns a numeric threshold value for the QC given by its {@link QCBenchmarkParamEnum parameter}.
	 * @param parameter the QC type to get benchmark value for
	 * @return numeric threshold value related to input QC
	 * @throws Exception if benchmark used to check this QC data is not available
	 * with this {@link QCBenchmarks} implementation
	 */
	abstract public double getBenchmarkDouble(QCBenchmarkParamEnum parameter) throws Exception;

	/**
	 * Returns an integer valued threshold value for the QC given by its {@link QCBenchmarkParamEnum parameter}.
	 * @param parameter the QC type to get benchmark value for
	 * @return integer valued threshold value related to input QC
	 * @throws Exception if benchmark used to check this QC data is not available
	 * with this {@link QCBenchmarks} implementation
	 */
	abstract public int getBenchmarkInt(QCBenchmarkParamEnum parameter) throws Exception;

}
