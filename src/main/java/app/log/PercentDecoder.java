package app.log;

import java.net.URLDecoder;

public final class PercentDecoder extends URLDecoder
{}
