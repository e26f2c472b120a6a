/*
 * Maps the box, handler and sample-entry types used by the writers to ints, each built once at
 * class load by BoxUtil.fourCC from four ASCII characters. Writers hand these values to Box, which
 * emits the int as the four type bytes. Several names share one code, so the constants are not all
 * distinct.
 */
package com.evnetia.android.havaplayer.boxes;

/**
 * Only static constants and no instance state; code compares against these ints rather than
 * strings.
 */
public final class BoxTypes
{
    // File type box
    public static final int FTYP		        = BoxUtil.fourCC("ftyp"); // 0x66747970

    // movie box
    public static final int MOOV		        = BoxUtil.fourCC("moov"); // 0x6D6F6F76

    // media data box
    public static final int MDAT		        = BoxUtil.fourCC("mdat"); // 0x6D646174

    // movie header box
    public static final int MVHD		        = BoxUtil.fourCC("mvhd"); // 0x6D766864
    /**
     * trak holds one track inside moov, with its header, its media and optional references and
     * edits.
     */
    public static final int TRAK		        = BoxUtil.fourCC("trak"); // 0x7472616B

    /**
     * Track header carrying the track id, duration and display width and height.
     */
    public static final int TKHD		        = BoxUtil.fourCC("tkhd"); // 0x746B6864

    // track reference container
    public static final int TREF		        = BoxUtil.fourCC("tref"); // 0x74726566

    // hint track reference type
    public static final int HINT_REF            = BoxUtil.fourCC("hint"); // 0x68696e74
    /**
     * Like HINT_REF, cdsc is a reference type placed inside tref rather than a box of its own.
     */
    public static final int CDSC                = BoxUtil.fourCC("cdsc"); // 0x63647363

    public static final int MDIA		        = BoxUtil.fourCC("mdia"); // 0x6D646961
    public static final int MDHD		        = BoxUtil.fourCC("mdhd"); // 0x6D646864
    /**
     * Its handler type field takes a handler code such as SOUN_HANDLER or VIDE_HANDLER, which
     * HandlerBox picks from the track type.
     */
    public static final int HDLR		        = BoxUtil.fourCC("hdlr"); // 0x68646C72

    // handler type
    public static final int VIDE_HANDLER		= BoxUtil.fourCC("vide"); // 0x76696465
    /**
     * SOUN_HANDLER equals SOUN_SAMPLE and VIDE_HANDLER equals VIDE_SAMPLE, so the value alone
     * cannot tell a handler from a sample entry.
     */
    public static final int SOUN_HANDLER		= BoxUtil.fourCC("soun"); // 0x736F756E
    /**
     * HINT_MEDIA, HINT_REF and HINT_SAMPLE are all built from hint and are equal, so two of them
     * as case labels in one switch would not compile.
     */
    public static final int HINT_MEDIA		    = BoxUtil.fourCC("hint"); // 0x68696E74

    /**
     * minf holds one of the media headers below, the dinf box and the sample table.
     */
    public static final int MINF		        = BoxUtil.fourCC("minf"); // 0x6D696E66

    // media information headers
    public static final int VMHD                = BoxUtil.fourCC("vmhd"); // 0x766D6864
    /**
     * A track's minf carries the header matching its handler: vmhd for video, smhd for sound, hmhd
     * for hint and nmhd for other streams.
     */
    public static final int SMHD                = BoxUtil.fourCC("smhd"); // 0x736D6864
    public static final int HMHD                = BoxUtil.fourCC("hmhd"); // 0x686D6864
    public static final int NMHD                = BoxUtil.fourCC("nmhd"); // 0x6E6D6864

    public static final int DINF		        = BoxUtil.fourCC("dinf"); // 0x64696e66
    public static final int DREF		        = BoxUtil.fourCC("dref"); // 0x64726566
    /**
     * The trailing space is part of the code, so url and urn stay four bytes long like the rest.
     */
    public static final int URL	    	        = BoxUtil.fourCC("url "); // 0x75726c20
    public static final int URN     	        = BoxUtil.fourCC("urn "); // 0x75726e20

    /**
     * stbl holds the sample tables that follow, from stts through stdp.
     */
    public static final int STBL		        = BoxUtil.fourCC("stbl"); // 0x7374626c
    /**
     * Decoding durations kept as runs of sample count and duration, in the form TimeToSampleBox2
     * writes them.
     */
    public static final int STTS		        = BoxUtil.fourCC("stts"); // 0x73747473
    public static final int CTTS                = BoxUtil.fourCC("ctts");  // 0x63747473
    /**
     * Sample descriptions, holding entries such as mp4a or avc1.
     */
    public static final int STSD		        = BoxUtil.fourCC("stsd"); // 0x73747364

    // sample entry boxes
    public static final int VIDE_SAMPLE	        = BoxUtil.fourCC("vide"); // 0x76696465
    public static final int SOUN_SAMPLE		    = BoxUtil.fourCC("soun"); // 0x736F756E
    public static final int HINT_SAMPLE		    = BoxUtil.fourCC("hint"); // 0x68696E74

    /**
     * stsz stores one 32-bit size per sample or a single shared size, while stz2 packs sizes into
     * smaller fields.
     */
    public static final int STSZ		        = BoxUtil.fourCC("stsz"); // 0x7374737A
    public static final int STZ2		        = BoxUtil.fourCC("stz2"); // 0x73747A32
    public static final int STSC		        = BoxUtil.fourCC("stsc"); // 0x73747363
    /**
     * 32-bit chunk offsets as ChunkOffsetBox writes them; co64 holds 64-bit offsets for files
     * beyond that range.
     */
    public static final int STCO		        = BoxUtil.fourCC("stco"); // 0x7374636F
    public static final int CO64                = BoxUtil.fourCC("co64"); // 0x636F3634
    /**
     * Lists the sync samples; when it is absent every sample counts as a sync sample.
     */
    public static final int STSS		        = BoxUtil.fourCC("stss"); // 0x73747373
    public static final int STSH		        = BoxUtil.fourCC("stsh"); // 0x73747368
    public static final int STDP		        = BoxUtil.fourCC("stdp"); // 0x73746470

    public static final int PADB		        = BoxUtil.fourCC("padb"); // 0x70616462

    public static final int FREE		        = BoxUtil.fourCC("free"); // 0x66726565
    public static final int SKIP		        = BoxUtil.fourCC("skip"); // 0x736B6970
    /**
     * edts wraps the edit list elst, which maps media time onto the movie timeline.
     */
    public static final int EDTS		        = BoxUtil.fourCC("edts"); // 0x65647473
    public static final int ELST		        = BoxUtil.fourCC("elst"); // 0x656c7374
    public static final int UDTA		        = BoxUtil.fourCC("udta"); // 0x75647461
    public static final int CPRT		        = BoxUtil.fourCC("cprt"); // 0x63707274

    // movie extends box
    public static final int MVEX                = BoxUtil.fourCC("mvex"); // 0x6D766578
    public static final int MEHD                = BoxUtil.fourCC("mehd"); // 0x6D656864
    public static final int TREX                = BoxUtil.fourCC("trex"); // 0x74726578

    // movie fragment
    public static final int MOOF                = BoxUtil.fourCC("moof"); // 0x6D6F6F66
    public static final int MFHD                = BoxUtil.fourCC("mfhd"); // 0x6D666864

    // track fragment
    public static final int TRAF                = BoxUtil.fourCC("traf"); // 0x74726166
    public static final int TFHD                = BoxUtil.fourCC("tfhd"); // 0x74666864
    public static final int TRUN                = BoxUtil.fourCC("trun"); // 0x7472756E

    public static final int MFRA                = BoxUtil.fourCC("mfra"); // 0x6D667261
    public static final int TFRA                = BoxUtil.fourCC("tfra"); // 0x74667261
    public static final int MFRO                = BoxUtil.fourCC("mfro"); // 0x6D66726F

    public static final int SDTP		        = BoxUtil.fourCC("sdtp"); // 0x73647470

    public static final int SBGP		        = BoxUtil.fourCC("sbgp"); // 0x73626770
    public static final int SBPD		        = BoxUtil.fourCC("sbpd"); // 0x73627064
    public static final int ROLL		        = BoxUtil.fourCC("roll"); // 0x726F6C6C

    public static final int STSL		        = BoxUtil.fourCC("stsl"); // 0x7374736C

    public static final int SUBS		        = BoxUtil.fourCC("subs"); // 0x73756273
    public static final int PDIN		        = BoxUtil.fourCC("pdin"); // 0x7064696E

    /**
     * meta holds untimed items located through iloc, with pitm naming the primary item and iinf
     * describing the items.
     */
    public static final int META		        = BoxUtil.fourCC("meta"); // 0x6D657461
    public static final int XML		    	    = BoxUtil.fourCC("xml "); // 0x786D6C20
    public static final int BXML		        = BoxUtil.fourCC("bxml"); // 0x62786D6C
    public static final int ILOC		        = BoxUtil.fourCC("iloc"); // 0x696C6F63

    public static final int PITM		        = BoxUtil.fourCC("pitm"); // 0x7069746D
    public static final int IPRO		        = BoxUtil.fourCC("ipro"); // 0x6970726F
    public static final int IINF		        = BoxUtil.fourCC("iinf"); // 0x69696E66
    public static final int SINF		        = BoxUtil.fourCC("sinf"); // 0x73696E66

    public static final int FRMA		        = BoxUtil.fourCC("frma"); // 0x66726D61
    public static final int IMIF		        = BoxUtil.fourCC("imif"); // 0x696D6966
    public static final int IPMC		        = BoxUtil.fourCC("ipmc"); // 0x69706D63
    public static final int SCHM		        = BoxUtil.fourCC("schm"); // 0x7363686D
    public static final int SCHI		        = BoxUtil.fourCC("schi"); // 0x73636869

    public static final int IODS                = BoxUtil.fourCC("iods");

    // handler types
    public static final int ODSM		        = BoxUtil.fourCC("odsm"); // 0x6F64736D
    public static final int CRSM		        = BoxUtil.fourCC("crsm"); // 0x6372736D

    public static final int SDSM		        = BoxUtil.fourCC("sdsm"); // 0x7364736D
    public static final int M7SM		        = BoxUtil.fourCC("m7sm"); // 0x6D37736D
    public static final int OCSM		        = BoxUtil.fourCC("ocsm"); // 0x6F63736D

    public static final int IPSM		        = BoxUtil.fourCC("ipsm"); // 0x6970736D
    public static final int MJSM		        = BoxUtil.fourCC("mjsm"); // 0x6D6A736D

    // media header
    public static final int ODHD		        = BoxUtil.fourCC("odhd"); // 0x6F646864
    /**
     * Each media header here pairs with the handler code of the same prefix above, such as crhd
     * with crsm.
     */
    public static final int CRHD		        = BoxUtil.fourCC("crhd"); // 0x63726864
    public static final int SDHD		        = BoxUtil.fourCC("sdhd"); // 0x73646864
    public static final int M7HD		        = BoxUtil.fourCC("m7hd"); // 0x6D376864
    public static final int OCHD		        = BoxUtil.fourCC("ochd"); // 0x6F636864
    public static final int IPHD		        = BoxUtil.fourCC("iphd"); // 0x69706864
    public static final int MJHD		        = BoxUtil.fourCC("mjhd"); // 0x6D6A6864
    /**
     * esds carries the elementary stream descriptor, written by EsdsBox inside the mp4a entry.
     */
    public static final int ESDS		        = BoxUtil.fourCC("esds"); // 0x65736473

    /**
     * Sample-entry codes; Mp4aBox writes MP4A as its type.
     */
    public static final int MP4V                = BoxUtil.fourCC("mp4v"); // 0x6D703476
    public static final int MP4A                = BoxUtil.fourCC("mp4a"); // 0x6D703461
    public static final int MP4S                = BoxUtil.fourCC("mp4s"); // 0x6D703473

    public static final int AVC1                = BoxUtil.fourCC("avc1");
    /**
     * The uppercase C makes avcC a code distinct from any lowercase spelling; it holds the H.264
     * decoder configuration inside avc1.
     */
    public static final int AVCC                = BoxUtil.fourCC("avcC");
}
