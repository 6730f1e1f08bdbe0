package cn.fenverel.phone.api;

/**
 * 使 私有构造器 能被内部类访问
 */
class SerializerAccessTag {

}
