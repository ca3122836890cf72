package com.belvadex.library.utils
