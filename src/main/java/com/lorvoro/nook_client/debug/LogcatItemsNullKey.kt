package com.lorvoro.nook_client.debug
