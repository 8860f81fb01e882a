/*
 * Registers the HTTP converter that reads and writes protobuf messages in REST calls as JSON using
 * JsonFormat. Printing includes fields at their default values, so they still appear in the
 * output. Only application/json is advertised for this converter.
 */
package com.lordara.eboxjava.config;

import com.google.protobuf.util.JsonFormat;

import java.util.Collections;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.http.MediaType;
import org.springframework.http.converter.protobuf.ProtobufJsonFormatHttpMessageConverter;

/**
 * REST 接口返回的 protobuf 消息(如 /ctrl 的 MessageBody)以 JSON 输出, 含默认值字段(如 SUCCESS)
 */
@Configuration
public class ProtobufConfig {

    @Bean
    public ProtobufJsonFormatHttpMessageConverter protobufJsonFormatHttpMessageConverter() {
        // A JsonFormat parser with default settings rejects unknown fields in incoming JSON.
        ProtobufJsonFormatHttpMessageConverter converter = new ProtobufJsonFormatHttpMessageConverter(
                JsonFormat.parser(), JsonFormat.printer().includingDefaultValueFields());
        converter.setSupportedMediaTypes(Collections.singletonList(MediaType.APPLICATION_JSON));
        return converter;
    }
}
