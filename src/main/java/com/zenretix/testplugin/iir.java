package com.zenretix.testplugin;

public class iir {
    public iir (){

    }

    /**
     * Designs an n-th order digital Butterworth band-pass. f1 and f2 are the band edges as
     * fractions of the Nyquist frequency. The edges are pre-warped, each analog low-pass pole gives
     * two band-pass poles, and the bilinear transform z = (1+s)/(1-s) takes them to z. dcof gets the
     * 2n+1 denominator coefficients (dcof[0] = 1) and ccof the 2n+1 numerator coefficients, the
     * expansion of (1 - z^-2)^n. The returned factor scales ccof to unit gain at the band centre.
     */
    public double bandpass(int n, double f1, double f2, double[] dcof, int[] ccof)
    {
        double w1 = Math.tan(Math.PI * f1 / 2.0);
        double w2 = Math.tan(Math.PI * f2 / 2.0);
        double w0sq = w1 * w2;
        // The denominator is expanded with complex coefficients, one factor (1 - z_k z^-1) per pole.
        double[] re = new double[2 * n + 1];
        double[] im = new double[2 * n + 1];
        re[0] = 1.0;
        int deg = 0;
        for (int k = 0; k < n; k++) {
            double theta = Math.PI * (2 * k + n + 1) / (2.0 * n);
            // q is the low-pass pole times half the band width; the band-pass poles are
            // q ± sqrt(q² - w1*w2).
            double qr = Math.cos(theta) * (w2 - w1) / 2.0;
            double qi = Math.sin(theta) * (w2 - w1) / 2.0;
            double dr = qr * qr - qi * qi - w0sq;
            double di = 2.0 * qr * qi;
            double mod = Math.hypot(dr, di);
            double rr = Math.sqrt((mod + dr) / 2.0);
            double ri = Math.copySign(Math.sqrt((mod - dr) / 2.0), di);
            for (int sign = -1; sign <= 1; sign += 2) {
                double sr = qr + sign * rr;
                double si = qi + sign * ri;
                double den = (1 - sr) * (1 - sr) + si * si;
                double zr = (1 - sr * sr - si * si) / den;
                double zi = 2.0 * si / den;
                deg++;
                for (int j = deg; j > 0; j--) {
                    re[j] -= zr * re[j - 1] - zi * im[j - 1];
                    im[j] -= zr * im[j - 1] + zi * re[j - 1];
                }
            }
        }
        // The poles come in conjugate pairs, so the imaginary parts cancel.
        int binom = 1;
        for (int k = 0; k <= 2 * n; k++) {
            dcof[k] = re[k];
            ccof[k] = 0;
        }
        for (int k = 0; k <= n; k++) {
            ccof[2 * k] = (k % 2 == 0) ? binom : -binom;
            binom = binom * (n - k) / (k + 1);
        }

        // Gain at the centre, where the analog frequency is sqrt(w1*w2).
        double wc = 2.0 * Math.atan(Math.sqrt(w0sq));
        double ar = 0, ai = 0, br = 0, bi = 0;
        for (int k = 0; k <= 2 * n; k++) {
            ar += dcof[k] * Math.cos(k * wc);
            ai -= dcof[k] * Math.sin(k * wc);
            br += ccof[k] * Math.cos(k * wc);
            bi -= ccof[k] * Math.sin(k * wc);
        }
        return Math.hypot(ar, ai) / Math.hypot(br, bi);
    }

    /**
     * Direct-form IIR filter over x[0..np]: y[i] = sum of b[j]*x[i-j] for j = 0..min(i, ord), less
     * the sum of a[j]*y[i-j] for j = 1..min(i, ord). a[0] is taken as 1. y is filled and returned.
     */
    public double[] Filter(int ord, double[] a, double[] b, int np, double[] x, double[] y)
    {
        for (int i = 0; i <= np; i++) {
            y[i] = 0.0;
            for (int j = 0; j <= ord && j <= i; j++) {
                y[i] += b[j] * x[i - j];
            }
            for (int j = 1; j <= ord && j <= i; j++) {
                y[i] -= a[j] * y[i - j];
            }
        }
        return y;
    }
}
