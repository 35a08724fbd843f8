/*
 * Names the two schema kinds the factory maps to validators.
 */
package cn.rallara.schema.validator;

/**
 * 模式类型
 */
public enum SchemaType {
    JSON,
    PROTOBUF
}
