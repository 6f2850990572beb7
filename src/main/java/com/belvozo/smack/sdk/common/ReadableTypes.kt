package com.belvozo.smack.sdk.common
