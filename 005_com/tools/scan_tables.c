/*
 * Writes src/main/resources/com/daldevo/it/codec/scan_tables.bin, the coefficient scans that
 * ScanTables loads: for each of the 14 distinct scan sizes (4x4, 8x8, 16x16, 32x32, 4x8, 8x4,
 * 8x16, 16x8, 16x32, 32x16, 4x16, 16x4, 8x32, 32x8; the 64-sample transforms use the 32-sample
 * ones), the default (two-dimensional) scan, the row scan of the vertical one-dimensional
 * transform types and the column scan of the horizontal ones, each followed by its inverse,
 * as big-endian shorts, in the order of ScanTableIndex. Positions are dav1d's: index
 * x * height + y for the coefficient in column x, row y. The default scans are dav1d's own,
 * from Debian's source package dav1d 1.0.0; build from the unpacked source tree,
 *
 *   cc -I. -Iinclude -I<dir with a config.h> -o scan_tables scan_tables.c && ./scan_tables > scan_tables.bin
 */
#include <stdio.h>
#include "src/scan.c"

static void put(const uint16_t *table, int n) {
    for (int i = 0; i < n; i++) {
        putchar(table[i] >> 8);
        putchar(table[i] & 0xFF);
    }
}

static void put_with_inverse(const uint16_t *table, int n) {
    uint16_t inverse[1024];
    for (int i = 0; i < n; i++) {
        inverse[table[i]] = i;
    }
    put(table, n);
    put(inverse, n);
}

int main(void) {
    /* {transform size whose scan is taken, width, height} */
    static const int sizes[14][3] = {
        { TX_4X4, 4, 4 }, { TX_8X8, 8, 8 }, { TX_16X16, 16, 16 }, { TX_32X32, 32, 32 },
        { RTX_4X8, 4, 8 }, { RTX_8X4, 8, 4 }, { RTX_8X16, 8, 16 }, { RTX_16X8, 16, 8 },
        { RTX_16X32, 16, 32 }, { RTX_32X16, 32, 16 }, { RTX_4X16, 4, 16 }, { RTX_16X4, 16, 4 },
        { RTX_8X32, 8, 32 }, { RTX_32X8, 32, 8 },
    };
    for (int s = 0; s < 14; s++) {
        const int w = sizes[s][1], h = sizes[s][2], n = w * h;
        uint16_t row[1024], col[1024];
        for (int i = 0; i < n; i++) {
            row[i] = (i % w) * h + i / w;
            col[i] = i;
        }
        put_with_inverse(dav1d_scans[sizes[s][0]], n);
        put_with_inverse(row, n);
        put_with_inverse(col, n);
    }
    return 0;
}
