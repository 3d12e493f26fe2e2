/*
 * Writes src/main/resources/com/daldevo/it/codec/av1_cdfs.bin: the AV1 default CDFs in the layout
 * of the table that PartitionHelper.cdfs(qp) returns, for the four coefficient quantizer
 * categories (qidx <= 20, <= 60, <= 120, above). The CDFs are taken from dav1d's own tables, as
 * Debian's source package dav1d 1.0.0 holds them: build it from the unpacked source tree,
 *
 *   cc -I. -Iinclude -I<dir with a config.h> -o av1_cdfs av1_cdfs.c && ./av1_cdfs > av1_cdfs.bin
 *
 * (config.h: the ARCH_*, CONFIG_*BPC and HAVE_POSIX_MEMALIGN defines of any dav1d build;
 * include/dav1d/version.h from libdav1d-dev). Each entry is a big-endian unsigned short, 6322 an
 * category: dav1d's CdfContext with the fields that inter frames alone use left out.
 */
#include <stdio.h>
#include <stddef.h>
#include "src/cdf.c"

/* cdf.c's reference counting is not used: the defaults are copied straight from its tables. */
Dav1dRef *dav1d_ref_create_using_pool(Dav1dMemPool *pool, size_t size) { return NULL; }
void dav1d_ref_dec(Dav1dRef **ref) {}
void dav1d_ref_inc(Dav1dRef *ref) {}
const uint8_t dav1d_partition_type_count[N_BL_LEVELS];

static uint16_t out[6322];
static int at;

#define PUT(field) do { memcpy(out + at, &cdf.field, sizeof(cdf.field)); at += sizeof(cdf.field) / 2; } while (0)

int main(void) {
    static const int qidx[4] = { 0, 40, 100, 200 };
    for (int q = 0; q < 4; q++) {
        CdfThreadContext thread;
        CdfContext cdf;
        dav1d_cdf_thread_init_static(&thread, qidx[q]);
        dav1d_cdf_thread_copy(&cdf, &thread);
        memset(out, 0, sizeof(out));
        at = 0;
        PUT(coef);
        at = 3138;
        PUT(m.uv_mode); PUT(m.partition); PUT(m.cfl_alpha); PUT(m.txtp_intra1); PUT(m.txtp_intra2);
        PUT(m.cfl_sign); PUT(m.angle_delta); PUT(m.filter_intra);
        PUT(m.seg_id); PUT(m.pal_sz); PUT(m.color_map); PUT(m.txsz); PUT(m.delta_q); PUT(m.delta_lf);
        PUT(m.restore_switchable); PUT(m.restore_wiener); PUT(m.restore_sgrproj);
        PUT(m.txtp_inter3); PUT(m.use_filter_intra); PUT(m.txpart);
        PUT(m.skip); PUT(m.pal_y); PUT(m.pal_uv); PUT(m.intrabc);
        PUT(kfym);
        at = 6190;
        PUT(dmv.comp); PUT(dmv.joint);
        if (at != 6322) {
            fprintf(stderr, "layout ends at %d\n", at);
            return 1;
        }
        for (int i = 0; i < at; i++) {
            putchar(out[i] >> 8);
            putchar(out[i] & 0xFF);
        }
    }
    return 0;
}
