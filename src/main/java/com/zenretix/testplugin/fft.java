/*
 * Computes a scaled power spectrum of a real signal with a direct discrete Fourier transform that
 * sums every sample for every frequency bin, so cost grows with the square of SignalLength.
 */
package com.zenretix.testplugin;

public class fft {
    public fft (){

    }

    /**
     * Real, Imag and powerSpectrum must hold at least SignalLength values; all three are
     * overwritten, and powerSpectrum itself is returned.
     */
    public double[] FFT ( double[] signal, double[] Real, double[] Imag, int SignalLength, double powerSpectrum[] )
    {
        int i, n, k;
        double[] realTerm = new double[SignalLength];
        double[] imagTerm = new double[SignalLength];
        double[] z = new double[SignalLength];
        double[] mag = new double[SignalLength];
        double fourier_multiplier;
        // Scale is 2/N², so N = 4 gives 0.125.
        fourier_multiplier=1.0/(SignalLength *SignalLength);
        fourier_multiplier*=2;
        for (k = 0; k < SignalLength; k++) {
            Real[k] = 0;
            Imag[k] = 0;
            for (n = 0; n < SignalLength; n++) {
                z[n] = 2.0 * Math.PI * n * k/ SignalLength;
                realTerm[n] = (signal[n] * Math.cos(z[n]));
                imagTerm[n] = (signal[n] * Math.sin(z[n])* (-1.0));
                Real[k] = Real[k] + realTerm[n];
                Imag[k] = Imag[k] + imagTerm[n];
            }
        }

        for (k = 0; k < SignalLength; k++) {
            mag[k] = Math.sqrt(Math.pow(Real[k],2) + Math.pow(Imag[k],2)); //abs() complex number
        }
        int x;
        for (x=0;x < SignalLength;x++) {
            powerSpectrum[x] = fourier_multiplier* Math.pow(mag[x], 2);
        }
        // The zero-frequency bin is halved so it keeps a 1/N² scale instead of the doubled one.
        powerSpectrum[0] /= 2;
        return powerSpectrum;




    }
}
