package com.esri.sds.core.renderer;

public class HSVColor {
    /**
     * Specifies the hue channel of the HSV color model
     */
    public long hue;

    /**
     * Specifies the saturation channel of the HSV color model
     */
    public long saturation;

    /**
     * Specifies the value channel of the HSV color model
     */
    public long value;

    final double valueScale = 100;
    final double hueRange = 360;
    final double saturationScale = 100;

    public HSVColor(long _hue, long _saturation, long _value) {
        hue = _hue;
        saturation = _saturation;
        value = _value;
    }

    public HSVColor(Color rgb) {
        // Convert the R, G, B components to a double between 0 and 1.
        double r1 = rgb.getRed() / 255.0;
        double g1 = rgb.getGreen() / 255.0;
        double b1 = rgb.getBlue() / 255.0;

        // Find maximum color component.
        double maxRGB = Math.max(Math.max(r1, g1), b1);

        // Find the minimum color component.
        double minRGB = Math.min(Math.min(r1, g1), b1);

        // Compute the delta.
        double delta = maxRGB - minRGB;

        // Compute the value.
        double vt = maxRGB;

        // Compute the saturation.
        double s = 0.0;
        if (maxRGB != 0.0) {
            s = delta / maxRGB;
        }

        // Compute the hue.
        double h = 0.0;
        if(nearlyEqual(s, 0.0)) {
            h = -1.0;
        } else {
            if(nearlyEqual(r1, maxRGB)) {
                h = (g1 - b1) / delta;
            } else if(nearlyEqual(g1, maxRGB)) {
                h = 2.0 + (b1 - r1) / delta;
            } else if (nearlyEqual(b1, maxRGB)) {
                h = 4.0 + (r1 - g1) / delta;
            }
            h *= 60.0;
            if (h < 0.0) {
                h += hueRange;
            }
        }

        // Now hue is -1 (achromatic) or 0 <= hue <= 360, 0 <= saturation <= 1,  0 <= vt <= 1.

        // Copy to destination.
        hue = roundToLong(h);
        saturation = roundToLong(s * saturationScale);
        value = roundToLong(vt * valueScale);
    }

    public Color ToRGB() {
        double tr = 0;
        double tg = 0;
        double tb = 0;

        if (saturation == 0) { // achromatic (grey)
            long c = roundToLong(value / valueScale * 255.0);
            return new Color((int)c, (int)c, (int)c, 255);
        }

        double h = hue / hueRange;
        double s = saturation / saturationScale;
        double v = value / valueScale;

        if(nearlyEqual(h, 1.0)) {
           h = 0.0;
        }

        h *= 6;
        int i = (int)h; // floor
        double f = h - i; // fractional part
        double p = v * (1 - s);
        double q = v * (1 - s * f);
        double t = v * (1 - s * (1 - f));

        switch(i) {
        case 0:
            tr = v;
            tg = t;
            tb = p;
            break;
        case 1:
            tr = q;
            tg = v;
            tb = p;
            break;
        case 2:
            tr = p;
            tg = v;
            tb = t;
            break;
        case 3:
            tr = p;
            tg = q;
            tb = v;
            break;
        case 4:
            tr = t;
            tg = p;
            tb = v;
            break;
        case 5:
            tr = v;
            tg = p;
            tb = q;
            break;
        default:
            break;
        }

        return new Color((int)roundToLong(tr * 255), (int)roundToLong(tg * 255), (int)roundToLong(tb * 255), 255);
    }

    private long roundToLong(double token) {
        return (token < 0) ? (long) (token - 0.5) : (long) (token + 0.5);
    }

    private boolean nearlyEqual(double a, double b) {
        final double EPSILON = 0.0001;

        if (a == b) {
            return true;
        } else {
            return (a >= (b - EPSILON) && a <= (b + EPSILON));
        }
    }

}
