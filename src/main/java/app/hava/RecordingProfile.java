/*
 * Builds recording settings (type, frame size, video bitrate, frame rate and audio bitrate) from
 * three integer selectors in forProfile, the only way to create one because the constructor is
 * private. The first selector picks the type and branch, and the second picks the higher bitrate
 * when it is 1. The third picks the frame size only in branches 3 and 4, the values isHdFormat
 * reports. Every result uses a frame rate of 30 and an audio bitrate of 128.
 */
package app.hava;

import app.log.Logger;

public final class RecordingProfile {
    /**
     * -1 until forProfile sets it; forProfile sets a type from 1 to 4 on every path.
     */
    public int type = -1;
    public int width = 0;
    public int height = 0;
    public int bitrate = 0;
    public int frameRate = 0;
    public int audioBitrate = 0;

    /**
     * Only resets fields that already hold these values; frameRate and audioBitrate get their real
     * values in forProfile.
     */
    private RecordingProfile() {
        this.type = -1;
        this.frameRate = 0;
        this.bitrate = 0;
        this.height = 0;
        this.width = 0;
    }

    /**
     * True for the same two first-selector values for which forProfile uses the third selector to
     * choose the frame size.
     */
    public static boolean isHdFormat(int n) {
        return n == 3 || n == 4;
    }

    /**
     * n chooses the branch, n2 == 1 the higher tier, and n3 the frame size in branches 3 and 4.
     * Any other n logs an error and returns the lowest settings with type 1.
     */
    public static RecordingProfile forProfile(int n, int n2, int n3) {
        RecordingProfile recordingProfile = new RecordingProfile();
        recordingProfile.frameRate = 30;
        recordingProfile.audioBitrate = 128;
        switch (n) {
            case 3: {
                recordingProfile.type = 4;
                switch (n3) {
                    // In sizes 0 and 1, the larger frame holds only when n2 is 1; any other n2
                    // replaces it with 480x320 at 600. So forProfile(3, 1, 0) gives 852x480 at
                    // 2400, and forProfile(3, 0, 0) gives 480x320 at 600.
                    case 0: {
                        recordingProfile.width = 852;
                        recordingProfile.height = 480;
                        switch (n2) {
                            default: {
                                recordingProfile.width = 480;
                                recordingProfile.height = 320;
                                recordingProfile.bitrate = 600;
                                break;
                            }
                            case 1: {
                                recordingProfile.bitrate = 2400;
                                break;
                            }
                        }
                        break;
                    }
                    case 1: {
                        recordingProfile.width = 800;
                        recordingProfile.height = 480;
                        switch (n2) {
                            default: {
                                recordingProfile.width = 480;
                                recordingProfile.height = 320;
                                recordingProfile.bitrate = 600;
                                break;
                            }
                            case 1: {
                                recordingProfile.bitrate = 2400;
                                break;
                            }
                        }
                        break;
                    }
                    // Sizes 2 and 4 give the same 480x320 frame, with 1000 rather than 2400 for
                    // the higher tier.
                    case 2: {
                        recordingProfile.width = 480;
                        recordingProfile.height = 320;
                        switch (n2) {
                            default: {
                                recordingProfile.bitrate = 600;
                                break;
                            }
                            case 1: {
                                recordingProfile.bitrate = 1000;
                                break;
                            }
                        }
                        break;
                    }
                    // Size 3 is the only 640x480 choice in this branch, at 900 or 2000.
                    case 3: {
                        recordingProfile.width = 640;
                        recordingProfile.height = 480;
                        switch (n2) {
                            default: {
                                recordingProfile.bitrate = 900;
                                break;
                            }
                            case 1: {
                                recordingProfile.bitrate = 2000;
                                break;
                            }
                        }
                        break;
                    }
                    case 4: {
                        recordingProfile.width = 480;
                        recordingProfile.height = 320;
                        switch (n2) {
                            default: {
                                recordingProfile.bitrate = 600;
                                break;
                            }
                            case 1: {
                                recordingProfile.bitrate = 1000;
                                break;
                            }
                        }
                        break;
                    }
                    // Any other size value, negatives included, falls back to 320x240 at 400 or
                    // 800.
                    default: {
                        recordingProfile.width = 320;
                        recordingProfile.height = 240;
                        switch (n2) {
                            default: {
                                recordingProfile.bitrate = 400;
                                break;
                            }
                            case 1: {
                                recordingProfile.bitrate = 800;
                                break;
                            }
                        }
                        break;
                    }
                }
                break;
            }
            // Branch 4 offers three sizes: n3 of 0, n3 of 1, and anything else. For example,
            // forProfile(4, 1, 1) gives 480x320 at 1000.
            case 4: {
                recordingProfile.type = 4;
                switch (n3) {
                    case 0: {
                        recordingProfile.width = 640;
                        recordingProfile.height = 480;
                        switch (n2) {
                            default: {
                                recordingProfile.bitrate = 900;
                                break;
                            }
                            case 1: {
                                recordingProfile.bitrate = 2000;
                                break;
                            }
                        }
                        break;
                    }
                    case 1: {
                        recordingProfile.width = 480;
                        recordingProfile.height = 320;
                        switch (n2) {
                            default: {
                                recordingProfile.bitrate = 600;
                                break;
                            }
                            case 1: {
                                recordingProfile.bitrate = 1000;
                                break;
                            }
                        }
                        break;
                    }
                    default: {
                        recordingProfile.width = 320;
                        recordingProfile.height = 240;
                        switch (n2) {
                            default: {
                                recordingProfile.bitrate = 400;
                                break;
                            }
                            case 1: {
                                recordingProfile.bitrate = 800;
                                break;
                            }
                        }
                        break;
                    }
                }
                break;
            }
            // Branches 1 and 2 ignore n3: n2 of 1 gives 720x480 at 2000, anything else 480x320 at
            // 600.
            case 1:
            case 2: {
                recordingProfile.type = 3;
                switch (n2) {
                    default: {
                        recordingProfile.width = 480;
                        recordingProfile.height = 320;
                        recordingProfile.bitrate = 600;
                        break;
                    }
                    case 1: {
                        recordingProfile.width = 720;
                        recordingProfile.height = 480;
                        recordingProfile.bitrate = 2000;
                        break;
                    }
                }
                break;
            }
            // Branch 0 keeps 720x480 and changes only the bitrate, 2048 or 3072.
            case 0: {
                recordingProfile.type = 2;
                recordingProfile.width = 720;
                recordingProfile.height = 480;
                switch (n2) {
                    default: {
                        recordingProfile.bitrate = 2048;
                        break;
                    }
                    case 1: {
                        recordingProfile.bitrate = 3072;
                        break;
                    }
                }
                break;
            }
            // Same 320x240 fallback as the default size in branches 3 and 4, but with type 1 and a
            // logged error.
            default: {
                Logger.error("Invalid recording profile selected");
                recordingProfile.type = 1;
                recordingProfile.width = 320;
                recordingProfile.height = 240;
                switch (n2) {
                    default: {
                        recordingProfile.bitrate = 400;
                        break;
                    }
                    case 1: {
                        recordingProfile.bitrate = 800;
                    }
                }
            }
        }
        return recordingProfile;
    }
}
