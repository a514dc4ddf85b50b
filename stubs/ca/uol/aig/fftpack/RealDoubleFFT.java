/*
 * Stand-in for the FFTPACK Java port's RealDoubleFFT, which no registry serves. Only what the
 * story pages call: the constructor and ft(). The transform itself is JTransforms'.
 */
package ca.uol.aig.fftpack;

import java.util.Arrays;

import org.jtransforms.fft.DoubleFFT_1D;

public class RealDoubleFFT {

	private final int n;
	private final DoubleFFT_1D fft;

	public RealDoubleFFT(int n) {
		this.n = n;
		this.fft = new DoubleFFT_1D(n);
	}

	/**
	 * Forward real transform in place, in FFTPACK's order: r0, r1, i1, r2, i2, ... and, for an even
	 * length, r(n/2) last.
	 */
	public void ft(double[] x) {
		double[] full = Arrays.copyOf(x, 2 * n);
		fft.realForwardFull(full);
		x[0] = full[0];
		for (int k = 1; 2 * k - 1 < n; k++) {
			x[2 * k - 1] = full[2 * k];
			if (2 * k < n) {
				x[2 * k] = full[2 * k + 1];
			}
		}
	}
}
