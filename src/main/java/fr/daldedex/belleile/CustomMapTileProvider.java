/*
 * Answers the map's tile requests by reading a whole PNG from the assets into memory and wrapping
 * its bytes as a tile. tourId is read on every call and goes into the path, so it must be set
 * before the overlay asks for tiles.
 */
package fr.daldedex.belleile;

import android.content.res.AssetManager;

import com.google.android.gms.maps.model.Tile;
import com.google.android.gms.maps.model.TileProvider;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Serves a tour's map tiles from the app's assets, at tiles/<tourId>/<zoom>/<x>/<y>.png.
 * Where the assets hold no such tile, the map gets NO_TILE.
 */
public class CustomMapTileProvider implements TileProvider {
    /**
     * Every tile claims 256 by 256 pixels, whatever size the PNG itself has.
     */
    private static final int TILE_SIZE = 256;

    private AssetManager assets;
    /**
     * Public and set after construction; a null id puts "null" into the path.
     */
    public String tourId;

    public CustomMapTileProvider(AssetManager assets) {
        this.assets = assets;
    }

    @Override
    public Tile getTile(int x, int y, int zoom) {
        // Try-with-resources closes the asset stream on both the return and the failure path.
        try (InputStream in = assets.open("tiles/" + tourId + "/" + zoom + "/" + x + "/" + y + ".png")) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            // Copies in 4096-byte chunks until read returns -1, so the output grows to the file's
            // full size.
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return new Tile(TILE_SIZE, TILE_SIZE, out.toByteArray());
        } catch (IOException e) {
            return NO_TILE;
        }
    }
}
