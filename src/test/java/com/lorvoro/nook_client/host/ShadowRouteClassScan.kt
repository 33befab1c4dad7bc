package com.lorvoro.nook_client.host

import android.content.Context
import com.alibaba.android.arouter.utils.ClassUtils
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import java.io.File
import java.net.JarURLConnection

/**
 * The host's part of ARouter's start: on a device ARouter finds its generated route classes by
 * scanning the app's dex files, which a JVM has none of. This lists the classes of the same
 * package from the class path instead.
 */
@Implements(ClassUtils::class)
class ShadowRouteClassScan {
    companion object {
        @JvmStatic
        @Implementation
        fun getFileNameByPackageName(context: Context, packageName: String): Set<String> {
            val path = packageName.replace('.', '/')
            val names = sortedSetOf<String>()
            val loader = ShadowRouteClassScan::class.java.classLoader!!
            for (url in loader.getResources(path)) {
                when (url.protocol) {
                    "file" -> File(url.toURI()).listFiles().orEmpty()
                        .filter { it.name.endsWith(".class") }
                        .forEach { names += "$packageName.${it.name.removeSuffix(".class")}" }
                    "jar" -> (url.openConnection() as JarURLConnection).jarFile.use { jar ->
                        jar.entries().asSequence()
                            .map { it.name }
                            .filter { it.startsWith("$path/") && it.endsWith(".class") && it.count { c -> c == '/' } == path.count { c -> c == '/' } + 1 }
                            .forEach { names += it.removeSuffix(".class").replace('/', '.') }
                    }
                }
            }
            return names
        }
    }
}
