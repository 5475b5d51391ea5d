/*
 * Models a complex number: conjugate, add and multiply each return a new instance and leave their
 * operands unchanged, and only the real part can be read back.
 */
package com.zenretix.testplugin;

public class ComplexNumber {
    private double re;
    private double im;

    public ComplexNumber(double re, double im)
    {
        this.re = re;
        this.im = im;
    }

    public ComplexNumber conjugate()
    {
        return new ComplexNumber(re, -im);
    }

    public static ComplexNumber add(ComplexNumber a, ComplexNumber b)
    {
        return new ComplexNumber(a.re + b.re, a.im + b.im);
    }

    public static ComplexNumber multiply(ComplexNumber a, ComplexNumber b)
    {
        // The product is (a.re + a.im·i)(b.re + b.im·i), so the real part is a.re·b.re − a.im·b.im
        // and the imaginary part is a.re·b.im + a.im·b.re.
        return new ComplexNumber(a.re * b.re - a.im * b.im, a.re * b.im + a.im * b.re);
    }

    public double getRe()
    {
        return re;
    }
}
