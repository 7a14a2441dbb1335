/* Stand-in for the GeoTIFF plug-in's KeyRegistry (the plug-in cannot be had): named tables of
   GeoTIFF codes; the table GEOKEY maps the GeoKey names to their key numbers. GeorGtfParser calls
   getKeyRegistry and getKeyMap(GEOKEY) by reflection and does not use the results. */
package org.geotiff.image;

import java.util.Properties;

public class KeyRegistry {
    public static final String GEOKEY = "GeoKey";

    private static final KeyRegistry REGISTRY = new KeyRegistry();

    private final Properties geoKeys = new Properties();

    private KeyRegistry() {
        String[] names = {"GTModelTypeGeoKey", "GTRasterTypeGeoKey", "GTCitationGeoKey"};
        for (int i = 0; i < names.length; i++) {
            geoKeys.setProperty(names[i], String.valueOf(1024 + i));
        }
        names = new String[] {"GeographicTypeGeoKey", "GeogCitationGeoKey", "GeogGeodeticDatumGeoKey",
            "GeogPrimeMeridianGeoKey", "GeogLinearUnitsGeoKey", "GeogLinearUnitSizeGeoKey",
            "GeogAngularUnitsGeoKey", "GeogAngularUnitSizeGeoKey", "GeogEllipsoidGeoKey",
            "GeogSemiMajorAxisGeoKey", "GeogSemiMinorAxisGeoKey", "GeogInvFlatteningGeoKey",
            "GeogAzimuthUnitsGeoKey", "GeogPrimeMeridianLongGeoKey"};
        for (int i = 0; i < names.length; i++) {
            geoKeys.setProperty(names[i], String.valueOf(2048 + i));
        }
        names = new String[] {"ProjectedCSTypeGeoKey", "PCSCitationGeoKey", "ProjectionGeoKey",
            "ProjCoordTransGeoKey", "ProjLinearUnitsGeoKey", "ProjLinearUnitSizeGeoKey",
            "ProjStdParallel1GeoKey", "ProjStdParallel2GeoKey", "ProjNatOriginLongGeoKey",
            "ProjNatOriginLatGeoKey", "ProjFalseEastingGeoKey", "ProjFalseNorthingGeoKey",
            "ProjFalseOriginLongGeoKey", "ProjFalseOriginLatGeoKey", "ProjFalseOriginEastingGeoKey",
            "ProjFalseOriginNorthingGeoKey", "ProjCenterLongGeoKey", "ProjCenterLatGeoKey",
            "ProjCenterEastingGeoKey", "ProjCenterNorthingGeoKey", "ProjScaleAtNatOriginGeoKey",
            "ProjScaleAtCenterGeoKey", "ProjAzimuthAngleGeoKey"};
        for (int i = 0; i < names.length; i++) {
            geoKeys.setProperty(names[i], String.valueOf(3072 + i));
        }
    }

    public static KeyRegistry getKeyRegistry() {
        return REGISTRY;
    }

    /** The named table, or null. */
    public static Properties getKeyMap(String name) {
        return GEOKEY.equals(name) ? REGISTRY.geoKeys : null;
    }
}
