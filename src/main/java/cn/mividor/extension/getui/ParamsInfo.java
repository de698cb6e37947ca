package cn.mividor.extension.getui;

/**
 * 个推参数
 */
public class ParamsInfo {
}
