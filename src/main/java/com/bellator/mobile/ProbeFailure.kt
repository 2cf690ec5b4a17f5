package com.bellator.mobile

import java.io.IOException

/** Connectivity-probe failure carrying a diagnostic label. */
internal class ProbeFailure(val label: String) : IOException(label)
