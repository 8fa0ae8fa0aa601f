package com.torrazo.jtagselect;

public class Main {
    
    public static void main(String[] args) throws Exception{
        JtagSelect js = new JtagSelect();
        
        if (args.length < 2) {
            System.out.println("enter the arguments with   target_deviceID  function [port]");
            System.out.println("function: 0:serachAVMM2  1:serachVJ_direct 2:serachVJ2");
            System.out.println("function: 1 and 2 requires port number with");
            System.exit(0);
        }
        final String target_device = args[0];
        
        try {
            // Integer.decode also accepts hex ("0x") and leading-zero octal; a non-number fails
            // like a search, in the catch below.
            int function = Integer.decode(args[1]);
            switch (function){
                case 0:
                    js.autoDetect(target_device);
                    js.serachAVMM2(target_device);
                    break;
                case 1:
                    js.autoDetect(target_device);
                    // args[2] is read without a length check, so a missing port fails as an
                    // exception caught below.
                    js.serachVJ_direct(target_device, args[2]);
                    break;
                case 2:
                    js.autoDetect(target_device);
                    js.serachVJ2(target_device, args[2]);
                    break;
                default:
                    throw new Exception("function must be 0, 1 or 2");
            }
            System.out.println("Detected the target correctly");
        } catch (Exception ex) {
            System.out.println(ex.getMessage());
            // The dialog would keep the JVM alive after main throws, so failures print the stack
            // trace and exit with status 1.
            ex.printStackTrace();
            System.exit(1);
        }
        System.exit(0);
    }


    
}
