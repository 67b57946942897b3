/*
 * Builds a route table once, when the class is initialised. ClassUtils lists the classes in the
 * controller package. Each class carrying RequestMapping gets one shared instance under "/" plus
 * its value, and each annotated method is keyed by that prefix plus "/" plus its own value, e.g.
 * "/Update/updateSoftWare". executeMapping finds the instance from the URL's first segment, and
 * executeMethod turns string parameters into arguments by their Parameter names before invoking
 * reflectively. MainActivity.activity must be set before this class is first used, because the
 * static block reads it.
 */
package com.selranix.server;

import android.os.Build;

import com.selranix.masr.MainActivity;
import com.selranix.utils.ClassUtils;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ControllerExecuteFactory {
    private static final boolean SHOW_PARAM_TYPE_INFO = true;
    private static ControllerExecuteFactory factory = new ControllerExecuteFactory();    // 工厂单例
    private static Map<String, Method> mappingMethod = new HashMap<>(8); // controller 映射表
    private static Map<String, Object> controllerObject = new HashMap<>(8); // controller object 映射表

    // 静态初始化块:
    // 获取包下所有类
    static {
        // Static initialisers run in textual order, so the maps above already exist when this
        // block fills them.
        List<Class<?>> list = ClassUtils.reader("com.selranix.masr.controller", MainActivity.activity);
        System.err.println("find class number: "+list.size());
        for (Class c: list) {
            System.err.println("find class: "+c.getName());
            if (c.isAnnotationPresent(RequestMapping.class)) {
                String url = "/"+((RequestMapping)c.getAnnotation(RequestMapping.class)).value();
                try {
                    // newInstance needs an accessible no-argument constructor. If it fails, the
                    // methods are still mapped but no instance is stored, and executeMapping then
                    // ends in an error result.
                    controllerObject.put(url, c.newInstance());
                } catch (IllegalAccessException | InstantiationException e) {
                    e.printStackTrace();
                }
                if (SHOW_PARAM_TYPE_INFO)
                    System.err.println("load Controller class: "+url);
                for (Method method : c.getDeclaredMethods()) {
                    if (method.isAnnotationPresent(RequestMapping.class)) {
                        // A later method with the same mapping value overwrites the earlier one.
                        mappingMethod.put(url+"/"+method.getAnnotation(RequestMapping.class).value(), method);
                        if (SHOW_PARAM_TYPE_INFO)
                            System.err.println("    load method: "+url+"/"+method.getAnnotation(RequestMapping.class).value());
                    }
                }
            }
        }
    }

    private ControllerExecuteFactory(){}

    public static ControllerExecuteFactory getFactory() {
        System.err.println("获取Factory！");
        return factory;
    }

    /**
     * 根据URL执行mapping，将请求转到Controller上执行
     * @param url mapping url
     * @param params url param
     * @return api返回结果
     */
    public R executeMapping(String url, Map<String, String> params) {
        try {
            // Method.getParameters and java.lang.reflect.Parameter exist on Android only from API
            // 26, and executeMethod relies on them.
            if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.O) {
                // The controller key ends at the second slash: "/Update/updateUI" gives "/Update".
                // A URL without a second slash makes substring throw, and an unknown URL gives a
                // null Method; both reach the catch below as an error result.
                String c_url = url.substring(0, url.indexOf("/", 1));
                Object controller = controllerObject.get(c_url);
                return executeMethod(controller, mappingMethod.get(url), params);
            }  else {
                return R.error("Android版本太低，请升级安卓系统后重试！");
            }
        } catch (Exception e) {
            e.printStackTrace();
            return R.error(e.getMessage());
        }
    }

    /**
     * 判断当前URL是否存在API
     * @param url mapping url
     * @return 是否拥有
     */
    public boolean hasMapping(String url) {
        return mappingMethod.containsKey(url);
    }

    /**
     * 执行映射方法
     * @param controller Controller
     * @param method Method
     * @param params url param
     * @return api返回结果
     * @throws Exception jdkAPI 反射调用异常
     */
    public R executeMethod(Object controller, Method method, Map<String, String> params) throws Exception {
        java.lang.reflect.Parameter[] parameters = method.getParameters();
        Object[] values = new Object[parameters.length];
        for (int i=0 ; i<parameters.length; i++) {
            String pName = parameters[i].getAnnotation(Parameter.class).value();
            Class type = parameters[i].getType();
            // A primitive is built through its wrapper's String constructor, e.g. an int parameter
            // given "42" becomes Integer 42. A missing key leaves null, which Method.invoke
            // rejects for a primitive parameter.
            if (type.isPrimitive()) {  // 基本类型(Int, Short, Double)
                System.err.println("AAA("+pName+"): Base parameter type");
                Class clz = getPackageClass(type.getName());
                if (!params.containsKey(pName)) {
                    values[i] = null;
                } else
                    values[i] = clz.getConstructor(String.class)
                            .newInstance(params.get(pName));
            } else if (type==String.class) {
                System.err.println("AAA("+pName+"): String");
                if (!params.containsKey(pName)) {
                    values[i] = null;
                } else
                    values[i] = params.get(pName);
            } else if (((Class)type.getField("TYPE").get(type)).isPrimitive()) {
                System.err.println("AAA("+pName+"): Package Class");
                if (!params.containsKey(pName)) {
                    values[i] = null;
                } else
                    values[i] = type.getConstructor(String.class)
                            .newInstance(params.get(pName));
            } else {
                throw new RuntimeException("un excepted type："+type+" ！");
            }
            if (SHOW_PARAM_TYPE_INFO)
                System.out.println(parameters[i].getType().getName() + " " + parameters[i].getName()+" = "+values[i]);
        }

        System.out.println();
        if (SHOW_PARAM_TYPE_INFO) {
            System.out.println(method.getName() + " PARM: ");
            for (int i = 0; i < parameters.length; i++) {
                System.out.println(parameters[i] + ":" + values[i]);
            }
        }
        System.out.println();
        return (R)method.invoke(controller, values);
    }
    /**
     * Maps a primitive type name to its wrapper class; any other name, such as "void", gives null.
     */
    private Class<?> getPackageClass(String type) {
        if ("int".equals(type)) {
            return Integer.class;
        } else if ("boolean".equals(type)) {
            return Boolean.class;
        } else if ("float".equals(type)) {
            return Float.class;
        } else if ("long".equals(type)) {
            return Long.class;
        } else if ("short".equals(type)) {
            return Short.class;
        } else if ("char".equals(type)) {
            return Character.class;
        } else if ("double".equals(type)) {
            return Double.class;
        } else if ("byte".equals(type)) {
            return Byte.class;
        } else {
            return null;
        }
    }
}
