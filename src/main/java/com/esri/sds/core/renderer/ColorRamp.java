/*
 * Builds a list of colors that blends from one endpoint color to another, for a requested number
 * of steps. The JSON constructor reads the two endpoints and an optional algorithm name, and the
 * no-argument constructor supplies the defaults. generateColors checks its inputs and hands off to
 * an HSV, a Lab/LCh or a plain CIELab interpolation, chosen by the algorithm field. Each
 * interpolation adds steps-1 stepped colors, then appends the exact end color and converts every
 * entry to RGB. fromColor, toColor and algorithm are the shared state, and generateColors returns
 * null until both endpoints are set.
 */
package com.esri.sds.core.renderer;

import com.esri.sds.util.JavaSDSException;
import com.esri.sds.util.SDSErrorCodes;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.ResourceBundle;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ColorRamp {
	/**
	 * Hue is measured in degrees. A hue gap below halfHueRange is crossed directly; a larger gap
	 * is crossed the other way around the wheel.
	 */
	final double hueRange = 360.0;
	final double halfHueRange = 180.0;
    
    private Color fromColor;
    private Color toColor;

    private ColorRampAlgorithm algorithm;
    private ColorRampType type;
    private static ResourceBundle resources;
    private static final String[] messages;
    static {
        String[] arrayOfString = new String[6];
        arrayOfString[0] = decode("");
        arrayOfString[1] = decode("");
        arrayOfString[2] = decode("");
        arrayOfString[3] = decode("");
        arrayOfString[4] = decode("");
        arrayOfString[5] = decode("");
        messages = arrayOfString;
        resources = ResourceBundle.getBundle(decode(""));
    }

    // Reverses the XOR encoding of the message table
    private static String decode(String encoded) {
        // XORs each character with a repeating five-value key picked by position modulo 5, then
        // interns the result so equal keys share one String instance.
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 79;
                    break;
                case 1:
                    key = 115;
                    break;
                case 2:
                    key = 42;
                    break;
                case 3:
                    key = 82;
                    break;
                default:
                    key = 98;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }
    
    /**
     * Creates an algorithmic color ramp that uses the CIELab algorithm.
     */
    public ColorRamp(){
            this.algorithm = ColorRampAlgorithm.esriCIELabAlgorithm;
            this.type = ColorRampType.algorithmic;
    }
    
    /**
     * The constructor to build the ColorRamp object from JSON.
     * @param colorRamp 
     */
    public ColorRamp(JSONObject colorRamp) throws JSONException {                           
            // Delegates first so that a JSON object without an algorithm key keeps the CIELab
            // default and the algorithmic type.
            this();

            // If the key is absent, fromColor stays null and generateColors returns null for this
            // ramp.
            if (colorRamp.has(messages[5])) {
                JSONArray fromColorJSON = colorRamp.getJSONArray(messages[2]);
                fromColor = new Color(fromColorJSON);
            }

            try {
                if (colorRamp.has(messages[4])) {
                    JSONArray toColorJSON = colorRamp.getJSONArray(messages[3]);
                    toColor = new Color(toColorJSON);
                }
            } catch (IllegalArgumentException iae) {
                throw iae;
            }

            // opt yields null for an absent key, which leaves the default algorithm in place.
            Object algorithmObj = colorRamp.opt(messages[0]);
            if (algorithmObj != null) {
                try {
                    this.algorithm = ColorRampAlgorithm.valueOf((String) algorithmObj);
                } catch (IllegalArgumentException iae) {
                    // An unknown name makes valueOf throw; it is rethrown as a JavaSDSException
                    // carrying the color-ramp error code and the offending value in the message.
                    throw new JavaSDSException(SDSErrorCodes.COLOR_RAMP_ALGORITHM_INVALID.getCode(), MessageFormat.format(resources.getString(messages[1]), algorithmObj.toString()), null);
                }
            }
        
    }

    public Color getFromColor() {
        return fromColor;
    }

    public Color getToColor() {
        return toColor;
    }

    public ColorRampAlgorithm getAlgorithm() {
        return algorithm;
    }

    public ColorRampType getType() {
        return type;
    }

    public List<Color> generateColors(int steps) {

        // Callers must handle a null result, which is returned when either endpoint is missing or
        // no colors are requested.
        if (this.fromColor == null || this.toColor == null || steps <= 0) {
            return null;
        }

        // Handled before dispatch because every interpolation divides by steps - 1, which would be
        // zero here. Arrays.asList returns a fixed-size list.
        if (steps == 1) {
            return Arrays.asList(this.fromColor);
        }

        //Based on the color ramp algorithm determine how to get the colors
        switch (this.algorithm) {
            case esriCIELabAlgorithm:
                return generateCieLabColors(steps);
            case esriHSVAlgorithm:
                return generateHsvColors(steps);
            case esriLabLChAlgorithm:
                return generateLabLchColors(steps);
            default:
                return null;
        }
    }

    private List<Color> generateHsvColors(int steps) {
        // Blends hue, saturation and value linearly and takes the shorter way around the hue
        // circle.
        HSVColor fromHsvColor = new HSVColor(this.fromColor);
        HSVColor toHsvColor = new HSVColor(this.toColor);
        
        //Adjust for gray scale to set unspecified color component to be the same as the specified color component
        boolean isFromColorGray = fromHsvColor.saturation == 0;
        boolean isToColorGray = toHsvColor.saturation == 0;
        long fromHsvColorHue = fromHsvColor.hue;
        long toHsvColorHue = toHsvColor.hue;

        // A color with zero saturation has no meaningful hue, so it borrows the other endpoint's
        // hue. Without this, the ramp from a gray would sweep through unrelated hues.
        if (isFromColorGray && !isToColorGray) {
            fromHsvColor.hue = toHsvColorHue;
            fromHsvColorHue = toHsvColorHue;
        } else if (isToColorGray && !isFromColorGray) {
            toHsvColor.hue = fromHsvColorHue;
            toHsvColorHue = fromHsvColorHue;
        }

        double hueStep;
        // Example: hue 350 to hue 10 with 5 steps gives hueDiff 340, so rollOverHue is 20 and
        // hueStep is +5. addHsvSteps then yields 350, 355, 360 and 5, and the end color at 10 is
        // appended last.
        double hueDiff = Math.abs(toHsvColorHue - fromHsvColorHue);
        if (hueDiff < halfHueRange) {
        	hueStep = (double) (toHsvColorHue - fromHsvColorHue) / (steps - 1);
        } else {
        	double rollOverHue = hueRange - hueDiff;
            if (fromHsvColorHue > toHsvColorHue) {
            	hueStep = rollOverHue / (steps - 1);
            } else {
            	hueStep = -rollOverHue / (steps - 1);
            }
        }
        // The cast forces floating-point division so that small differences are not truncated
        // before they are stepped.
        double saturationStep = (toHsvColor.saturation - fromHsvColor.saturation) / (double) (steps - 1);
        double valueStep = (toHsvColor.value - fromHsvColor.value) / (double) (steps - 1);

        List<HSVColor> hsvColorsList = new ArrayList<>();
        addHsvSteps(fromHsvColorHue, hueStep, fromHsvColor.saturation, saturationStep, fromHsvColor.value, valueStep, steps, hsvColorsList);
        // The exact end color is appended rather than computed, so accumulated step error never
        // shifts the last color.
        hsvColorsList.add(toHsvColor);

        List<Color> rgbColorsList = new ArrayList<>();
        for (HSVColor hsvColor : hsvColorsList) {
            rgbColorsList.add(hsvColor.ToRGB());
        }

        return rgbColorsList;
    }

    private List<Color> generateLabLchColors(int steps) {
        CIELabColor fromLabColor = new CIELabColor(this.fromColor);
        CIELabColor toLabColor = new CIELabColor(this.toColor);

        // L moves linearly. The a/b pair is interpolated in polar form, as a radius and an angle,
        // so chroma and hue change evenly.
        double lLabStep = (toLabColor.L - fromLabColor.L) / (steps - 1);

        double currentRadius = Math.sqrt(Math.pow(fromLabColor.A, 2) + Math.pow(fromLabColor.B, 2));
        double endRadius = Math.sqrt(Math.pow(toLabColor.A, 2) + Math.pow(toLabColor.B, 2));
        double radiusStep = (endRadius - currentRadius) / (steps - 1);

        double angle = Math.atan2(fromLabColor.B, fromLabColor.A);
        double endAngle = Math.atan2(toLabColor.B, toLabColor.A);

        // atan2 returns angles in (-π, π], and this block picks the shorter signed turn. Example:
        // angle 3.0 and endAngle -3.0 give a forward step of about 0.283 rad across π, instead of
        // -6.0 rad back.
        double angleStep;
        if (angle > endAngle) {
            angleStep = endAngle + 2 * Math.PI - angle;
            if (Math.abs(endAngle - angle) < Math.abs(angleStep)) {
                angleStep = endAngle - angle;
            }
        } else {
            angleStep = endAngle - angle;
            if (Math.abs(endAngle - angle - 2 * Math.PI) < Math.abs(angleStep)) {
                angleStep = endAngle - angle - 2 * Math.PI;
            }
        }

        angleStep = angleStep / (steps - 1);

        List<CIELabColor> labColorsList = new ArrayList<>();
        double currentL = fromLabColor.L;
        double currentA = fromLabColor.A;
        double currentB = fromLabColor.B;
        
        // Each color is recorded before the values advance, so the first entry is the start color
        // itself.
        for (int iIndex = 0; iIndex < steps - 1; iIndex++) {
            labColorsList.add(new CIELabColor(currentL, currentA, currentB));

            angle += angleStep;
            // Keeps the running angle within one turn as it is stepped.
            if (angle > 2 * Math.PI) {
                angle -= 2 * Math.PI;
            }
            if (angle < 0) {
                angle += 2 * Math.PI;
            }

            currentRadius += radiusStep;
            currentL += lLabStep;
            currentA = currentRadius * Math.cos(angle);
            currentB = currentRadius * Math.sin(angle);
        }

        labColorsList.add(toLabColor);

        List<Color> rgbColorList = new ArrayList<>();
        for (CIELabColor labColor : labColorsList) {
            rgbColorList.add(labColor.toRGB());
        }

        return rgbColorList;
    }

    private List<Color> generateCieLabColors(int steps) {
        // Interpolates along a straight line in Lab space, giving equal L, a and b increments per
        // step.
        CIELabColor fromLabColor = new CIELabColor(this.fromColor);
        CIELabColor toLabColor = new CIELabColor(this.toColor);

        double lLabStep = (toLabColor.L - fromLabColor.L) / (steps - 1);
        double aLabStep = (toLabColor.A - fromLabColor.A) / (steps - 1);
        double bLabStep = (toLabColor.B - fromLabColor.B) / (steps - 1);

        double currentL = fromLabColor.L;
        double currentA = fromLabColor.A;
        double currentB = fromLabColor.B;

        List<CIELabColor> listColors = new ArrayList<>();
        for (int i = 0; i < steps - 1; i++) {
            CIELabColor labColor = new CIELabColor(currentL, currentA, currentB);
            currentL += lLabStep;
            currentA += aLabStep;
            currentB += bLabStep;
            listColors.add(labColor);
        }

        listColors.add(toLabColor);

        List<Color> resultColors = new ArrayList<>();

        for (CIELabColor labColor : listColors) {
            resultColors.add(labColor.toRGB());
        }

        return resultColors;
    }

    private void addHsvSteps(double currentHue, double hueStep, double currentSat, double satStep, double currentVal, double valStep, int numClasses, List<HSVColor> listColors) {
        // Adds numClasses - 1 colors, truncating each component to long. The caller appends the
        // final color. Hue is wrapped back into the 0 to 360 range after each step.
        for (int i = 0; i < numClasses - 1; i++) {
            listColors.add(new HSVColor((long) currentHue, (long) currentSat, (long) currentVal));
            currentHue += hueStep;
            currentSat += satStep;
            currentVal += valStep;

            if (currentHue > hueRange) {
                currentHue -= hueRange;
            }

            if (currentHue < 0) {
                currentHue += hueRange;
            }
        }
    }
}
