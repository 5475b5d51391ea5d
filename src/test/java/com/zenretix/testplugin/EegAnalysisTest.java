/*
 * Checks the signal processing behind the EEG pipeline: the iir Butterworth band-pass and
 * direct-form filter, a 50 Hz notch built with ComplexNumber arithmetic, and MainActivity's
 * per-packet band powers and SVM scores. Each test signal is one second of a unit sine at 250
 * samples per second. peak reads only samples 150 to 249, so the filter's start-up transient does
 * not count.
 */
package com.zenretix.testplugin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EegAnalysisTest {
    private static double[] sine(double hz) {
        double[] x = new double[250];
        for (int i = 0; i < 250; i++) x[i] = Math.sin(2 * Math.PI * hz * i / 250.0);
        return x;
    }

    /** Largest output after the start-up transient. */
    private static double peak(double[] y) {
        double max = 0;
        for (int i = 150; i < 250; i++) max = Math.max(max, Math.abs(y[i]));
        return max;
    }

    @Test
    public void bandpassKeepsOneToFortyHertz() {
        iir filter = new iir();
        double[] dcof = new double[13];
        int[] ccof = new int[13];
        // With Nyquist at 125 Hz, 0.008 and 0.32 are 1 Hz and 40 Hz. Order 6 gives 2·6+1 = 13
        // coefficients, and ccof is (1 − z^-2)^6, with the binomials 1, 6, 15, 20 on the even
        // powers only.
        double gain = filter.bandpass(6, 0.008, 0.32, dcof, ccof);
        assertArrayEquals(new int[] {1, 0, -6, 0, 15, 0, -20, 0, 15, 0, -6, 0, 1}, ccof);
        assertEquals(1.0, dcof[0], 0.0);
        double[] b = new double[13];
        // Scaling the numerator by the returned factor gives unit gain at the band centre, so a 10
        // Hz sine should come out with amplitude near 1.
        for (int i = 0; i < 13; i++) b[i] = ccof[i] * gain;
        // Order 12 is twice n, and np 249 filters all 250 samples.
        assertEquals(1.0, peak(filter.Filter(12, dcof, b, 249, sine(10), new double[250])), 0.05);
        assertTrue(peak(filter.Filter(12, dcof, b, 249, sine(0.1), new double[250])) < 0.05);
        assertTrue(peak(filter.Filter(12, dcof, b, 249, sine(80), new double[250])) < 0.05);
    }

    @Test
    public void notchFromComplexNumbersRemovesFiftyHertz() {
        // 0.2 of the 250 Hz sampling rate is 50 Hz. The float casts limit the coefficients to
        // about three decimal places, which is why the checks use a 0.001 tolerance.
        double ws = (float) (0.2f * (2 * Math.PI));
        ComplexNumber wsPole = new ComplexNumber((float) Math.cos(ws), (float) Math.sin(ws));
        ComplexNumber minusOne = new ComplexNumber(-1.0, 0.0);
        ComplexNumber pole = ComplexNumber.multiply(new ComplexNumber(0.9f, 0.0), wsPole);
        ComplexNumber poleConj = ComplexNumber.multiply(new ComplexNumber(0.9f, 0.0), wsPole.conjugate());
        // Zeros at e^(±j·ws) expand to 1 − 2cos(ws)·z^-1 + z^-2, and 2cos(0.4π) ≈ 0.618. Only real
        // parts are read, because the sum and the product of a conjugate pair are real.
        double[] bz = {1, ComplexNumber.multiply(ComplexNumber.add(wsPole, wsPole.conjugate()), minusOne).getRe(),
                ComplexNumber.multiply(wsPole, wsPole.conjugate()).getRe()};
        // Poles at radius 0.9 on the same angles give 1.8cos(ws) ≈ 0.556 and 0.9² = 0.81.
        double[] az = {1, ComplexNumber.multiply(ComplexNumber.add(pole, poleConj), minusOne).getRe(),
                ComplexNumber.multiply(pole, poleConj).getRe()};
        assertArrayEquals(new double[] {1, -0.618, 1}, bz, 0.001);
        assertArrayEquals(new double[] {1, -0.556, 0.81}, az, 0.001);
        assertTrue(peak(new iir().Filter(2, az, bz, 249, sine(50), new double[250])) < 0.01);
        assertTrue(peak(new iir().Filter(2, az, bz, 249, sine(10), new double[250])) > 0.9);
    }

    @Test
    public void packetIsClassifiedIntoFourResults() {
        MainActivity activity = Headband.start();
        // Twenty-four zeros form one support vector at the origin, and alpha -10 is its weight.
        activity.setSVMMentalSV(String.join(",", java.util.Collections.nCopies(24, "0")));
        activity.setSVMMentalAlpha("-10");
        // The 2000 bytes after the 41-byte header hold all four channels, each a 10 Hz sine.
        activity.analyzeEEGData(Arrays.copyOfRange(Headband.packet(80, 10, 10, 10, 10), 41, 2041), 2000);

        // theta, delta, alpha, beta, gamma of channel 2: a 10 Hz sine is all alpha
        String[] band = Headband.unity("EEG_GetFreqTypePower").get(0).split(">");
        float[] f = new float[5];
        for (int i = 0; i < 5; i++) f[i] = Float.parseFloat(band[i]);
        assertTrue(f[2] > 0.9 && f[0] + f[1] + f[3] + f[4] < 0.05);

        // the mental model: one support vector at 0 weighing -10, the same six features per channel
        float ratio = f[3] / (f[2] + f[1]);
        double dist = 4 * Math.pow(ratio, 2);
        for (float x : f) dist += 4 * Math.pow(x, 2);
        double mw = -100.0 * (-10 * Math.exp(-dist / 2) + 1.0802) - 10.0;
        // heli is a float literal widened to double, so the expected strings carry that float's
        // double value, not 0.7378.
        double heli = 0.7378f;
        String[] state = Headband.unity("EEG_GetMentalStateData").get(0).split(">");
        // Field 0 of the state is the alpha power itself, and fields 2 and 3 are the two scores
        // divided by 100.
        assertEquals(f[2], Double.parseDouble(state[0]), 1e-9);
        assertEquals(heli / 100.0, Double.parseDouble(state[2]), 1e-12);
        assertEquals(mw / 100.0, Double.parseDouble(state[3]), 1e-9);
        assertEquals(List.of(heli + ">" + heli + ">" + heli + ">" + heli), Headband.unity("EEG_GetSVM_Attention"));
        assertEquals(List.of("0.0>0.0>" + heli + ">0.0"), Headband.unity("EEG_GetAttention"));
    }
}
