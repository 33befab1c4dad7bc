/*
 * Adds grain to camera frames. The sealed base holds one GLSL template, and the property values of
 * the concrete class are pasted into it as literals. Each preset data class only sets defaults and
 * passes them up its constructor, so any change of parameters gives different shader source rather
 * than a uniform update. The noise depends only on texture coordinates and these constants. The
 * pattern is therefore fixed for a given position and does not change from frame to frame.
 */
package com.lorvoro.nook_client.photo.renderer.filters

import com.lorvoro.nook_client.photo.renderer.BaseCameraFilter

/**
 * 噪点滤镜 - 使用数据类继承
 */
sealed class NoiseFilter(
    override val name: String,
    open val strength: Float,        // 噪点强度
    open val isColor: Boolean,       // 是否彩色噪点
    open val density: Float,         // 噪点密度
    open val usePerlin: Boolean,     // 是否使用柏林噪声
    open val colorUniformity: Float  // 彩色噪点的相似度
) : BaseCameraFilter(name) {

    /**
     * The getter rebuilds this string on every access. For each fragment, texCoord times density
     * is scaled by 5 with half amplitude for Perlin noise, or by 10 for value noise. Color mode
     * draws three channels at nearby frequencies and blends each toward their mean by
     * colorUniformity, where 1.0 gives gray noise. The noise, scaled by strength, is mixed in by
     * strength again, so it adds strength² of the noise: 0.25 adds 0.0625. The result is rescaled
     * to the original luminance when the new luminance exceeds 0.01, then clamped to 0..1.
     */
    override val fragmentShader: String get() = """
            #extension GL_OES_EGL_image_external : require
            precision mediump float;
            varying vec2 texCoord;
            uniform samplerExternalOES sTexture;

            // 基础哈希函数
            float hash(float n) {
                return fract(sin(n) * 43758.5453123);
            }
            
            float hash(vec2 p) {
                return fract(1.0 + sin(dot(p, vec2(12.9898, 78.233))) * 43758.5453123);
            }

            // 柏林噪声的辅助函数
            vec2 random2(vec2 st) {
                st = vec2(dot(st, vec2(127.1, 311.7)),
                         dot(st, vec2(269.5, 183.3)));
                return -1.0 + 2.0 * fract(sin(st) * 43758.5453123);
            }
            
            // 柏林噪声实现
            float perlinNoise(vec2 st) {
                vec2 i = floor(st);
                vec2 f = fract(st);
                
                vec2 u = f * f * (3.0 - 2.0 * f);
                
                float a = dot(random2(i + vec2(0.0, 0.0)), f - vec2(0.0, 0.0));
                float b = dot(random2(i + vec2(1.0, 0.0)), f - vec2(1.0, 0.0));
                float c = dot(random2(i + vec2(0.0, 1.0)), f - vec2(0.0, 1.0));
                float d = dot(random2(i + vec2(1.0, 1.0)), f - vec2(1.0, 1.0));
                
                return mix(mix(a, b, u.x), mix(c, d, u.x), u.y);
            }

            // 基础噪声函数（更均匀）
            float simpleNoise(vec2 st) {
                vec2 p = floor(st);
                vec2 f = fract(st);
                
                f = f * f * (3.0 - 2.0 * f);
                
                float n = p.x + p.y * 57.0;
                
                float res = mix(mix(hash(n), hash(n + 1.0), f.x),
                               mix(hash(n + 57.0), hash(n + 58.0), f.x), f.y);
                return res * 2.0 - 1.0;
            }

            // 获取亮度（用于保持亮度的噪点）
            float luminance(vec3 color) {
                return dot(color, vec3(0.299, 0.587, 0.114));
            }

            void main() {
                vec4 originalColor = texture2D(sTexture, texCoord);
                
                // 直接使用实例属性，确保每次都是正确的值！
                float noiseStrength = ${strength};
                bool noiseTypeColor = ${isColor};
                float noiseDensity = ${density};
                bool usePerlin = ${usePerlin};
                float colorUniformity = ${colorUniformity};
                
                vec2 noiseCoord = texCoord * noiseDensity;
                
                float baseNoise;
                
                if (usePerlin) {
                    baseNoise = perlinNoise(noiseCoord * 5.0) * 0.5;
                } else {
                    baseNoise = simpleNoise(noiseCoord * 10.0);
                }
                
                vec3 noiseColor;
                
                if (!noiseTypeColor) {
                    noiseColor = vec3(baseNoise);
                } else {
                    float noiseR, noiseG, noiseB;
                    
                    if (usePerlin) {
                        float freq = 5.0 * (1.0 + colorUniformity * 0.5);
                        noiseR = perlinNoise(noiseCoord * freq);
                        noiseG = perlinNoise(noiseCoord * (freq + 0.3)) * 0.8;
                        noiseB = perlinNoise(noiseCoord * (freq - 0.3)) * 0.8;
                        
                        float commonNoise = (noiseR + noiseG + noiseB) / 3.0;
                        noiseR = mix(noiseR, commonNoise, colorUniformity);
                        noiseG = mix(noiseG, commonNoise, colorUniformity);
                        noiseB = mix(noiseB, commonNoise, colorUniformity);
                    } else {
                        noiseR = simpleNoise(noiseCoord * 15.0);
                        noiseG = simpleNoise(noiseCoord * (15.0 + 0.5));
                        noiseB = simpleNoise(noiseCoord * (15.0 - 0.5));
                        
                        float avg = (noiseR + noiseG + noiseB) / 3.0;
                        noiseR = mix(noiseR, avg, colorUniformity);
                        noiseG = mix(noiseG, avg, colorUniformity);
                        noiseB = mix(noiseB, avg, colorUniformity);
                    }
                    
                    noiseColor = vec3(noiseR, noiseG, noiseB);
                }
                
                noiseColor *= noiseStrength;
                
                float origLuminance = luminance(originalColor.rgb);
                vec3 finalColor = mix(originalColor.rgb, 
                                     originalColor.rgb + noiseColor, 
                                     noiseStrength);
                
                float newLuminance = luminance(finalColor);
                if (newLuminance > 0.01) {
                    finalColor = finalColor * (origLuminance / newLuminance);
                }
                
                finalColor = clamp(finalColor, 0.0, 1.0);
                
                gl_FragColor = vec4(finalColor, originalColor.a);
            }
        """.trimIndent()

    /**
     * Default film grain uses Perlin color noise. The red frequency is 5.0 × (1 + 0.75 × 0.5) =
     * 6.875, so with density 5.0 the red noise coordinates span 0..34.375 across the texture.
     * Uniformity 0.75 pulls the channels mostly toward their mean.
     */
    data class NaturalFilmGrain(
        override val name: String = "Film Grain",
        override val strength: Float = 0.25f,
        override val isColor: Boolean = true,
        override val density: Float = 5.0f,
        override val usePerlin: Boolean = true,
        override val colorUniformity: Float = 0.75f
    ) : NoiseFilter(name, strength, isColor, density, usePerlin, colorUniformity)

    /**
     * The lower density of 1.8 gives coarser Perlin blotches: red coordinates span 0..1.8 × 6.25 =
     * 11.25. With strength 0.4, 0.16 of the noise is added, and uniformity 0.5 halves each
     * channel's distance from the mean.
     */
    data class OldPhotoNoise(
        override val name: String = "Old Photo",
        override val strength: Float = 0.4f,
        override val isColor: Boolean = true,
        override val density: Float = 1.8f,
        override val usePerlin: Boolean = true,
        override val colorUniformity: Float = 0.5f
    ) : NoiseFilter(name, strength, isColor, density, usePerlin, colorUniformity)

    /**
     * Monochrome value noise whose base coordinates span 0..50 across the texture. Because isColor
     * is false, colorUniformity never affects the output. With strength 0.5, a quarter of the
     * noise is added.
     */
    data class SubtleTVSnow(
        override val name: String = "TV Snow",
        override val strength: Float = 0.5f,
        override val isColor: Boolean = false,
        override val density: Float = 5.0f,
        override val usePerlin: Boolean = false,
        override val colorUniformity: Float = 0.1f
    ) : NoiseFilter(name, strength, isColor, density, usePerlin, colorUniformity)
}
