/*
 * Collects C declarations for one header file and, on codeGenerate, writes them into that file's
 * generated section through Environment.modifyHeaderFile. Callers add struct typedefs directly, or
 * get builders for function-pointer typedefs and function prototypes. Each builder joins the list
 * when it is created. Text is produced only at codeGenerate, so parameters added to a builder
 * afterwards still appear. Before writing, the lines are grouped by kind.
 */
package com.brivato.bridge.processor;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class CHeader {
    private final Environment environment;
    public final String headerPath;
    /**
     * Kept in insertion order until codeGenerate sorts it.
     */
    private final List<Line> lines = new ArrayList<>();
    
    public CHeader(Environment environment, String headerPath) {
        this.environment = environment;
        this.headerPath = headerPath;
    }
    
    /**
     * Marker for any entry that renders one header line through toString.
     */
    interface Line {}
    
    private record CTypeDefStruct(String name) implements Line {
        @Override
        public String toString() {
            // For name Foo this renders "typedef struct Foo { dxfg_java_object_handler handler; }
            // Foo;", a struct holding a single handler field.
            return "typedef struct " + name + " { dxfg_java_object_handler handler; } " + name + ";";
        }
    }

    public void addTypeDefStruct(String name) {
        lines.add(new CTypeDefStruct(name));
    }
    
    public static final class TypeDefFunctionBuilder implements Line {
        private final String name;
        private final String returnType;
        private final List<CParameter> parameters = new ArrayList<>();
        
        public TypeDefFunctionBuilder(String name, String returnType) {
            this.name = name;
            this.returnType = returnType;
        }
        
        /**
         * Returns the builder itself so calls can be chained; parameters render in the order they
         * were added.
         */
        public TypeDefFunctionBuilder addParameter(String type, String name) {
            parameters.add(new CParameter(type, name));
            return this;
        }
        
        @Override
        public String toString() {
            final StringBuilder sb = new StringBuilder();
            // Name cb returning void with parameters (int a) and (void* b) gives "typedef void
            // (*cb)(int a, void* b);". With no parameters it gives "typedef void (*cb)();".
            sb.append("typedef ").append(returnType).append(" (*").append(name).append(")(");
            for (int i = 0; i < parameters.size(); i++) {
                CParameter param = parameters.get(i);
                if (i > 0) {
                    sb.append(", ");
                }
                sb.append(param);
            }
            sb.append(");");
            return sb.toString();
        }
    }
    
    public TypeDefFunctionBuilder addTypeDefFunction(String name, String returnType) {
        TypeDefFunctionBuilder builder = new TypeDefFunctionBuilder(name, returnType);
        lines.add(builder);
        return builder;
    }
    
    public static class CFunctionBuilder implements Line {
        private final List<CParameter> parameters = new ArrayList<>();
        private final String name;
        private final String returnType;
        
        public CFunctionBuilder(String name, String returnType) {
            this.name = name;
            this.returnType = returnType;
        }
        
        public CFunctionBuilder addParameter(String type, String name) {
            parameters.add(new CParameter(type, name));
            return this;
        }
        
        @Override
        public String toString() {
            final StringBuilder sb = new StringBuilder();
            // Name f returning int with parameter (char* s) gives "int f(char* s);", and no
            // parameters gives "int f();".
            sb.append(returnType).append(" ").append(name).append("(");
            for (int i = 0; i < parameters.size(); i++) {
                CParameter param = parameters.get(i);
                if (i > 0) {
                    sb.append(", ");
                }
                sb.append(param);
            }
            sb.append(");");
            return sb.toString();
        }
    }
    
    public CFunctionBuilder addFunction(String name, String returnType) {
        CFunctionBuilder builder = new CFunctionBuilder(name, returnType);
        lines.add(builder);
        return builder;
    }

    private record CParameter(String type, String name) {
        @Override
        public String toString() {
            // Renders type then name with one space, e.g. "void* data".
            return type + " " + name;
        }
    }
    
    public void codeGenerate() {
        // List.sort is stable, so lines of the same kind keep the order in which they were added.
        // The whole list then replaces the header's generated section as text.
        lines.sort(new LineComparator());
        environment.modifyHeaderFile(headerPath, lines.stream().map(Object::toString).toList());
    }

    private static class LineComparator implements Comparator<Line> {
        @Override
        public int compare(Line l1, Line l2) {
            // Orders range from 1 to 4, so subtracting them cannot overflow.
            return  getClassOrder(l1) - getClassOrder(l2);
        }

        private int getClassOrder(Line line) {
            if (line instanceof CTypeDefStruct) {
                return 1; // Highest priority for struct definitions
            } else if (line instanceof TypeDefFunctionBuilder) {
                return 2; // Second priority for function pointer typedefs
            } else if (line instanceof CFunctionBuilder) {
                return 3; // Third priority for function declarations
            }
            return 4; // Lowest priority for other types
        }
    }

}
