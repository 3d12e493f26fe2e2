/*
 * Runs a push-and-pull decoding loop over one shared context. newDecodeState copies the
 * configuration into a fresh context; feedInput stores a caller buffer and parses it through
 * drainInput; decodeFrame parses whatever is left and returns a ready picture, post-filtered when
 * that is enabled. The buffer reference and read position live in DecodeState between calls, so
 * one buffer must be used up before another is accepted. prepareMacroblock decides when a picture
 * is ready, and when only the top layer is wanted it holds pictures in cachedPicture until the
 * highest layer or one with flag value 4 arrives. resetState drops pending input, held pictures
 * and reference slots but keeps the copied configuration.
 */
package com.daldevo.it.codec;

final class Vp8FrameDecoder {
    private Vp8FrameDecoder() {
    }

    /**
     * Holds the context plus the caller buffer still being parsed; input stays non-null while
     * bytes remain, which is what makes feedInput refuse a second buffer.
     */
    static final class DecodeState {
        final VP8Decoder.Context frame = new VP8Decoder.Context();
        byte[] input;
        int inputOffset;
        int inputLeft;
    }

    /**
     * Copies every configuration flag into the context and links both the header and the decoder
     * state back to that same context, so code that reaches either one finds the shared settings;
     * no input is pending afterwards.
     */
    static DecodeState newDecodeState(DecoderConfig config) {
        DecodeState state = new DecodeState();
        VP8Decoder.Context frame = state.frame;
        frame.applyPostFilter = config.applyPostFilter;
        frame.layerSelection = config.layerSelection;
        frame.allLayers = config.allLayers;
        frame.sizeLimit = config.sizeLimit;
        frame.strictMode = config.strictMode;
        frame.outputHidden = config.outputHidden;
        frame.filterFlags = config.filterFlags;
        frame.frameTypes = config.frameTypes;
        frame.header = new VP8Decoder.FrameHeader();
        frame.header.context = frame;
        frame.header.activeIndex = -1;
        frame.state = new VP8Decoder.DecoderState();
        frame.state.header = frame.header;
        frame.state.context = frame;
        return state;
    }

    /**
     * Reads only the post-filter strengths: true when luma or either chroma strength is nonzero,
     * or when derived chroma is set while chroma is active.
     */
    private static boolean hasNonzeroCoeffs(FrameResult result) {
        PostFilterParams header = result.frameInfo.filterData.params;
        return header.lumaStrength != 0 || header.chromaStrengths[0] != 0 || header.chromaStrengths[1] != 0
            || (header.derivedChroma != 0 && header.chromaActive != 0);
    }

    private static int decodeMacroblock(VP8Decoder.Context frame, FrameResult result) {
        // With a single layer wanted (allLayers 0 and maxLayerId nonzero) the picture to return
        // waits in cachedPicture; otherwise it is in outputPicture.
        FrameResults.Slot block = (frame.allLayers == 0 && frame.maxLayerId != 0) ? frame.cachedPicture : frame.outputPicture;
        // Filtering writes a new picture into result, while the else branch just takes over the
        // slot's picture; in both branches the slot is released afterwards.
        if (frame.applyPostFilter != 0 && hasNonzeroCoeffs(block.result)) {
            reconstructBlock(frame, result, block.result);
            FrameResults.release(block);
        } else {
            result.copyFrom(block.result);
            FrameResults.release(block);
        }
        // A picture still sitting in the output slot moves into the slot just released, so it is
        // held for the next call.
        if (frame.allLayers == 0 && frame.maxLayerId != 0 && frame.outputPicture.result.planes[0] != null) {
            FrameResults.move(block, frame.outputPicture);
        }
        return 0;
    }

    /**
     * Answers whether decodeFrame can hand out a picture now or an error is waiting, and in
     * single-layer mode shifts pictures between slots. Example with maxLayerId 2: the cache holds
     * layer 1 and a new output arrives, so the cache is released, the output moves in and false
     * keeps parsing going; had the cache held layer 2, true would come back at once.
     */
    private static boolean prepareMacroblock(VP8Decoder.Context frame, boolean allowSkip) {
        if (frame.pendingError != 0) {
            return true;
        }
        if (frame.allLayers == 0 && frame.maxLayerId != 0) {
            if (frame.outputPicture.result.planes[0] != null && frame.cachedPicture.result.planes[0] != null) {
                if (frame.maxLayerId == frame.cachedPicture.result.frameInfo.layerId || (frame.outputPicture.flags & 4) != 0) {
                    return true;
                }
                FrameResults.release(frame.cachedPicture);
                FrameResults.move(frame.cachedPicture, frame.outputPicture);
                return false;
            }
            // allowSkip lets decodeFrame flush a cached lower layer when no higher one followed
            // it.
            if (frame.cachedPicture.result.planes[0] != null && allowSkip) {
                return true;
            }
            // A lone output picture is parked in the cache while parsing continues.
            if (frame.outputPicture.result.planes[0] != null) {
                FrameResults.move(frame.cachedPicture, frame.outputPicture);
                return false;
            }
        }
        return frame.outputPicture.result.planes[0] != null;
    }

    /**
     * Parses the pending buffer until it is used up or a picture becomes ready; returns 0 or the
     * parser's negative code.
     */
    private static int drainInput(DecodeState state) {
        VP8Decoder.Context frame = state.frame;
        if (prepareMacroblock(frame, false)) {
            return 0;
        }
        while (state.inputLeft > 0) {
            int consumed = DataParser.parse(frame, state.input, state.inputOffset, state.inputLeft);
            // A parse failure discards the rest of the buffer, so the next feedInput is accepted.
            if (consumed < 0) {
                state.input = null;
                state.inputLeft = 0;
            } else {
                state.inputLeft -= consumed;
                state.inputOffset += consumed;
                if (state.inputLeft == 0) {
                    state.input = null;
                }
            }
            // This check runs before the error return, so a ready picture makes the call return 0
            // even after a negative parse result.
            if (prepareMacroblock(frame, false)) {
                break;
            }
            if (consumed < 0) {
                return consumed;
            }
        }
        return 0;
    }

    /**
     * Accepts one buffer at a time: a non-null buffer with length 0 or less is rejected, and one
     * arriving while the previous buffer still has unparsed bytes is refused without being stored.
     * Example: 1000 bytes are fed and 600 are parsed before a picture is ready; the other 400 stay
     * pending until decodeFrame drains them.
     */
    static int feedInput(DecodeState state, byte[] input, int offset, int length) {
        if (input != null) {
            if (length <= 0) {
                return Dav1dException.negate(22);
            }
            // New data ends the draining mode that decodeFrame switches on.
            state.frame.draining = 0;
        }
        if (state.input != null) {
            return Dav1dException.negate(11);
        }
        state.input = input;
        state.inputOffset = offset;
        state.inputLeft = length;
        return drainInput(state);
    }

    /**
     * Marks the context as draining and finishes any pending input. A stored error is then
     * reported once and cleared before a picture is sought; when none is ready, the code 11 error
     * is returned.
     */
    static int decodeFrame(DecodeState state, FrameResult result) {
        VP8Decoder.Context frame = state.frame;
        frame.draining = 1;
        int drained = drainInput(state);
        if (drained < 0) {
            return drained;
        }
        if (frame.pendingError != 0) {
            int code = frame.pendingError;
            frame.pendingError = 0;
            return code;
        }
        if (prepareMacroblock(frame, true)) {
            return decodeMacroblock(frame, result);
        }
        return Dav1dException.negate(11);
    }

    /**
     * Pictures and each of the eight reference slots are released only when they carry frame info,
     * while attachments, metadata and CDF states are cleared for every slot regardless.
     */
    static void resetState(DecodeState state) {
        VP8Decoder.Context frame = state.frame;
        state.input = null;
        state.inputOffset = 0;
        state.inputLeft = 0;
        if (frame.outputPicture.result.frameInfo != null) {
            FrameResults.release(frame.outputPicture);
        }
        if (frame.cachedPicture.result.frameInfo != null) {
            FrameResults.release(frame.cachedPicture);
        }
        frame.draining = 0;
        frame.pendingError = 0;
        for (int i = 0; i < 8; i++) {
            if (frame.refs[i].slot.result.frameInfo != null) {
                FrameResults.release(frame.refs[i].slot);
            }
            frame.refs[i].attachment = null;
            frame.refs[i].metadata = null;
            CdfContexts.clearState(frame.cdfStates[i]);
        }
        frame.headerData = null;
        frame.headerBuffer = null;
        frame.frameData = null;
        frame.frameBuffer = null;
        frame.pendingMetadata = null;
        frame.pendingFlags = 0;
    }

    /**
     * Without any nonzero strength the source is simply copied; otherwise dst is allocated to
     * match src and filtered through the tables for its bit depth, which are built whenever the
     * slot's initialized flag is false.
     */
    static void reconstructBlock(VP8Decoder.Context frame, FrameResult dst, FrameResult src) {
        if (!hasNonzeroCoeffs(src)) {
            dst.copyFrom(src);
            return;
        }
        FrameResults.allocate(dst, src.properties, src);
        // bit depths 8, 10 and 12 select filter slots 0, 1 and 2
        VP8Decoder.FilterParams params = frame.filterParams[(dst.bitDepth >> 1) - 4];
        if (!params.initialized) {
            FilterTableBuilder.build(params.tables, dst.bitDepth);
        }
        PostFilter.apply(params.tables, dst, src);
    }
}
