package com.common.widget.matisse.engine.impl

/** The picker's thumbnail loader: Glide (the system picker draws its own thumbnails). */
class GlideEngine
