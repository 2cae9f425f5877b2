package ca.vallania.nee_vo.services.utils;

import android.graphics.Path;

import androidx.core.graphics.PathParser;

public class SVGParser {

    /**
     * Builds a Path from SVG path data (the d attribute: M, L, H, V, C, Q, A, Z and their
     * relative forms). Malformed data throws a RuntimeException.
     */
    public static Path parsePath(String pathData) {
        return PathParser.createPathFromPathData(pathData);
    }
}
