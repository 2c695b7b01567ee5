// Stand-in for the IAB OM SDK service script (omsdk-v1.js), which only IAB hands to partners: no script.
