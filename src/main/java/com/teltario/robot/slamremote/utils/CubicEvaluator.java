/*
 * Evaluates a + b·t + c·t² + d·t³ at the given fraction in nested (Horner) form; for example (1,
 * 2, 0, 0) at 0.5 gives 2.
 */
package com.teltario.robot.slamremote.utils;

public class CubicEvaluator {

    float constant;
    float linear;
    float quadratic;
    float cubic;

    public CubicEvaluator(float a, float b, float c, float d) {
        constant = a;
        linear = b;
        quadratic = c;
        cubic = d;
    }

    public float evaluate(float fraction) {
        return ((cubic * fraction + quadratic) * fraction + linear) * fraction + constant;
    }

}
