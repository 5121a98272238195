/*
 * Returns the unexpired content items within a radius of a point, read from per-cell files keyed
 * by geohash. scanNearby lists the cells whose geohash boxes cover the circle's bounding box and
 * reads each existing cell file through a storage provider. It keeps the items whose Vincenty
 * distance from the centre is within the radius and whose expiry has not passed, then applies the
 * tag filters to the result. Providers are built once per StorageConfig and kept in a concurrent
 * map, so repeated scans with an equal config share one provider and, when a cache directory is
 * set, one cache.
 */
package in.daltevo.geo.visibility;

import ch.hsr.geohash.BoundingBox;
import ch.hsr.geohash.WGS84Point;
import ch.hsr.geohash.util.BoundingBoxGeoHashIterator;
import ch.hsr.geohash.util.TwoGeoHashBoundingBox;
import ch.hsr.geohash.util.VincentyGeodesy;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.util.JsonFormat;
import in.daltevo.geo.visibility.filter.TagFilter;
import in.daltevo.geo.visibility.proto.CellProtos;
import in.daltevo.geo.visibility.storage.CachedStorageProvider;
import in.daltevo.geo.visibility.storage.StorageConfig;
import in.daltevo.geo.visibility.storage.StorageProvider;

import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Finds the content items near a point. Content is stored one file per geohash cell of
 * CELL_PRECISION characters, under the config's base path: BASE/CELL.json (a Cell message in
 * protobuf's JSON form) or BASE/CELL.pb (binary) when the config prefers protobuf.
 */
public class ContentScanner {

    /** Geohash length of a cell: about 4.9 km by 4.9 km at the equator. */
    public static final int CELL_PRECISION = 5;

    /** One cache per config, so that later scans with the same config are served from it. */
    private final Map<StorageConfig, StorageProvider> providers = new ConcurrentHashMap<>();

    public List<CellProtos.ContentItem> scanNearby(StorageConfig config, double latitude, double longitude,
                                                   int radiusMeters, Map<String, String> filters) {
        // computeIfAbsent on a ConcurrentHashMap builds the provider at most once per key, even
        // with concurrent callers. Configs are matched by their equals and hashCode.
        StorageProvider storage = providers.computeIfAbsent(config, ContentScanner::storageFor);
        WGS84Point center = new WGS84Point(latitude, longitude);
        // Epoch seconds, the same unit as expiresAtEpoch.
        long now = System.currentTimeMillis() / 1000;

        List<CellProtos.ContentItem> nearby = new ArrayList<>();
        for (String cellId : cellsCovering(center, radiusMeters)) {
            String path = config.getBasePath() + "/" + cellId + (config.isPreferProtobuf() ? ".pb" : ".json");
            // A cell with no file simply has no content; it is skipped, not treated as an error.
            if (!storage.exists(path)) {
                continue;
            }
            // A cell file that does not parse throws UncheckedIOException out of the whole scan,
            // and no later cells are read.
            for (CellProtos.ContentItem item : parseCell(storage.readFile(path), config.isPreferProtobuf()).getItemsList()) {
                // An expiry of 0 or less means the item never expires. Otherwise the item counts
                // as expired from the second it names; for example, expiresAtEpoch 1000 is already
                // expired when now is 1000.
                boolean expired = item.getExpiresAtEpoch() > 0 && item.getExpiresAtEpoch() <= now;
                // Covering cells reach beyond the circle, so items in their corners are dropped by
                // this distance test.
                double distance = VincentyGeodesy.distanceInMeters(center, new WGS84Point(item.getLat(), item.getLng()));
                if (!expired && distance <= radiusMeters) {
                    nearby.add(item);
                }
            }
        }
        // Tag filters see only the items that passed the expiry and distance checks.
        return TagFilter.applyFilters(nearby, filters);
    }

    /** The geohash cells that cover the circle's bounding box. */
    static List<String> cellsCovering(WGS84Point center, int radiusMeters) {
        // The box edges are the points radius metres due south, north, west and east of the centre
        // (bearings 180, 0, 270 and 90 degrees), in the order south, north, west, east.
        BoundingBox box = new BoundingBox(
                VincentyGeodesy.moveInDirection(center, 180, radiusMeters).getLatitude(),
                VincentyGeodesy.moveInDirection(center, 0, radiusMeters).getLatitude(),
                VincentyGeodesy.moveInDirection(center, 270, radiusMeters).getLongitude(),
                VincentyGeodesy.moveInDirection(center, 90, radiusMeters).getLongitude());
        List<String> cells = new ArrayList<>();
        // Walks every 5-character geohash between the box's corner cells. For example, a 1000 m
        // radius at the equator spans about 2 km, which is less than one 4.9 km cell, so the walk
        // yields from 1 to 4 cells.
        new BoundingBoxGeoHashIterator(TwoGeoHashBoundingBox.withCharacterPrecision(box, CELL_PRECISION))
                .forEachRemaining(hash -> cells.add(hash.toBase32()));
        return cells;
    }

    private static StorageProvider storageFor(StorageConfig config) {
        // Without a local cache directory the config's own provider is used directly. Otherwise
        // that provider is wrapped in a cache that uses the config's expiry and size limit.
        if (config.getLocalCacheDir() == null) {
            return config.getStorageProvider();
        }
        return new CachedStorageProvider(config.getStorageProvider(), config.getLocalCacheDir(),
                config.getCacheExpiration(), config.getMaxCacheSizeMB());
    }

    private static CellProtos.Cell parseCell(byte[] data, boolean protobuf) {
        try {
            if (protobuf) {
                return CellProtos.Cell.parseFrom(data);
            }
            CellProtos.Cell.Builder cell = CellProtos.Cell.newBuilder();
            // Unknown JSON fields are ignored, so cell files that carry extra fields still parse.
            JsonFormat.parser().ignoringUnknownFields().merge(new String(data, StandardCharsets.UTF_8), cell);
            return cell.build();
        } catch (InvalidProtocolBufferException e) {
            throw new UncheckedIOException("Unreadable cell file", e);
        }
    }
}
